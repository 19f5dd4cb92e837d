package config;

/**
 * The app's settings. Defaults are the values the code names; runs and tests point them at the
 * backend stand-in.
 */
public class ApiConfig {
	/** Server root, ending in "/": requests append "app/..." or "a/..." to it. */
	public static String baseUrl = "https://www.bus-service.example/transportationtrip/";
	/** The server's RSA public key (X.509, Base64) that encrypts each request's AES key. */
	public static String publicKey = "MIHfMA0GCSqGSIb3DQEBAQUAA4HNADCByQKBwQDCzk46/h9EtJSJ/L7UTGLzceF0i4VJXVdZ91SDHbb7Za5qB5YIirUkbzFsFmZ5ELo/HBNzYomT+4h9Uyu4HWkolPMLEgwB1l22kFaosKwq0f8RNykhF978nPuc0ksJShDt2djJqahnPrp3+8iqu6UNKY8UPJr8I85V5/3k/HKKJEb2soeuBm6FRvlJu9RRqhXBWayJpNlMrEicCzheFAd20Uw7MH4KTUNR0rMkzcHEgL3lVB+9PJCTv6u/d4cO//kCAwEAAQ==";
	public static String appType = "1";
	public static String appVersion = "1.0.0";
	/** The WeChat app id (MainActivity loads it from config_user "wxappid"). */
	public static String wxAppId = "";
	/** The bus-code SDK access id. */
	public static String accessId = "YOUR_ACCESS_ID";
	/** The live-bus socket the line screen sends {"key":"6",...} to. */
	public static String webSocketUrl = "wss://transit.example/transit/mobile/webSocket/webSocketServer.do";
	/** Path, under baseUrl, of the newest-version check (VersionChecker). */
	public static String updateUrl = "app/version/latest.do";
	/** The bus-code SDK's environment (MainActivity inits the SDK with accessId and env): 1 test, 2 production. */
	public static int env = 2;
	/** The title of the home page. */
	public static String appTitle = "公交";
	public static String applicationId = "com.fenlazo.buscommon";
	public static String areaType = "";
	/** The card service's name for this app, and its keys: signing (SignUtil) and ID numbers (CryptUtil). */
	public static String issuer = "FLZ370801";
	public static String signKey = "flz-ykt-sign-key";
	public static String idKey = "0123456789abcdeffedcba9876543210";
	/** 16 characters: encrypts the ID number handed to the bus-code SDK (AES/CBC). */
	public static String aesKey = "YOUR_16_BYTE_KEY";
	/** Root of the news site (no "/" at the end) whose content.jspx and channelpage.jspx the news screens read. */
	public static String newsUrl = "https://app.dtdjzx.gov.cn";
}
