// Stand-in of the host platform (not the platform): the applications of forms; a form belongs to the application its
// number starts with (sm_salorder: sm).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        return formNumber.substring(0, Math.max(formNumber.indexOf('_'), 0));
    }
}
