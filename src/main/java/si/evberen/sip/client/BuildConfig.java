package si.evberen.sip.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "si.evberen.ukrtelecom_a10";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ukrtelecom";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "3.0.29.0";
    public static final boolean SIP_ONE_ACCOUNT_REGISTER = false;
    public static final boolean ASK_FOR_MOBILE = false;
    public static final boolean USE3G_IF_ASK_FOR_MOBILE_IS_HIDDEN = true;
    public static final boolean DISPLAY_LOGIN_INFO = true;
    public static final boolean DISPLAY_LOGIN_LINKS = true;
    public static final String SUPPORT_EMAIL = "";
    public static final String EULA_URL = "http://vendor.example/en/phone-x10-series#eula";
    public static final String SUPPORT_MARKETING_URL = "";
    public static final String USER_GUIDE_URL = "http://www.operator.example/media/library/sip_w10_hmarna_ats.pdf";
    public static final String FAQ_URL = "http://www.operator.example/media/library/sip_w10_hmarna_ats.pdf";
    public static final String FORGOTTEN_PASSWORD_URL = "https://my.cloud-pbx.operator.example/sa/wp/mobile/user-forgot-password.xhtml";
    public static final String SUPPORT_URL = "http://www.operator.example/reference/helpdesk";
    public static final String MARKETING_URL = "http://my.cloud-pbx.operator.example/Marketing";
    public static final String HARDCODED_TERMINAL_IP = "";
    public static final String REGISTER_URL = "";
    public static final String IDMS_URL = "https://my.cloud-pbx.operator.example/sa/dms/itphonem/provision";
}
