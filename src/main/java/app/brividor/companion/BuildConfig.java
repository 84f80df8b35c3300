package app.brividor.companion;

/** Android build-edge default endpoints. */
public final class BuildConfig {
    public static final String BRIVIDOR_API_BASE_URL = System.getProperty("BRIVIDOR_API_BASE_URL", "https://service.example/brividor");
    public static final String CLOUD_LLM_API_KEY = System.getProperty("CLOUD_LLM_API_KEY", "YOUR_CLOUD_LLM_API_KEY");
    public static final String CLOUD_LLM_BASE_URL = System.getProperty("CLOUD_LLM_BASE_URL", "https://llm.example/api");
    public static final String CLOUD_LLM_MODEL = System.getProperty("CLOUD_LLM_MODEL", "无极AI");
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_VOICE_METRICS = false;
    public static final int VERSION_CODE = 215;
    public static final String VERSION_NAME = "1.0.4";
    public static final String APPLICATION_ID = "app.brividor.companion";
    public static final String BUILD_TYPE = "release";
}
