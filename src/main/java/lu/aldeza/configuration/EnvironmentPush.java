package lu.aldeza.configuration;

/**
 * Push server of each build type; {mobileApplication} is replaced by the flavor.
 */
public enum EnvironmentPush {

    RELEASE("https://api.wastecal.example/push/api/mobileApplications/{mobileApplication}/devices");

    private final String url;

    EnvironmentPush(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
