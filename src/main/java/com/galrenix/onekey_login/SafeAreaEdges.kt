package com.galrenix.onekey_login

/** 四边像素值。 */
data class SafeAreaEdges(val left: Int, val top: Int, val right: Int, val bottom: Int)
