/*
 * Shared static settings: the in-app URL prefix and store code.
 */
package co.kr.tordeno.a111coffee;

public class AppConfig {	

	public static String baseUrl = "http://coupon-service.example/";
	public static String storeCode = "PS000092";
}
