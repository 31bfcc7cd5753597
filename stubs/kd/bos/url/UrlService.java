/*
 * Stand-in for the host platform's URL service: the domain URL comes from the setting
 * "kd.domain.contextUrl" (default http://localhost:8080).
 */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.contextUrl", "http://localhost:8080");
    }
}
