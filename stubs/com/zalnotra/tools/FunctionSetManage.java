// Stand-in for the classroom module's settings (not served): the name, logo and crash-report
// enterprise the classroom screens show and use.
package com.zalnotra.tools;

public class FunctionSetManage {
    private static final FunctionSetManage instance = new FunctionSetManage();
    private int appName;
    private int appLogo;
    private String crashEnterprise;

    public static FunctionSetManage getInstance() {
        return instance;
    }

    public void setAppName(int appName) {
        this.appName = appName;
    }

    public void setAppLogo(int appLogo) {
        this.appLogo = appLogo;
    }

    public void setCarshEnterprise(String enterprise) {
        this.crashEnterprise = enterprise;
    }
}
