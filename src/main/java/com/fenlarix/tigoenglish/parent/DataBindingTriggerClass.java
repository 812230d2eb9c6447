/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenlarix.tigoenglish.parent;

public class DataBindingTriggerClass {
}
