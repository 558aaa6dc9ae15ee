/*
 * Sends one JSON POST to the renewal service and maps the JSON reply to a typed object. It uses a
 * single Moshi instance and a single OkHttp client, both built once in the static initializer and
 * shared by every call. Every failure is logged and turned into a null return, so callers only
 * need a null check.
 */
package cargo;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartApi {

	private static final Logger logger = LoggerFactory.getLogger ( DartApi.class );
	private static final MediaType JSON = MediaType.get ( "application/json" );
	private static final Moshi moshi;
	private static final OkHttpClient client;

	static {
		moshi = new Moshi.Builder().build();

		// Reads may wait up to 128 seconds before the call fails with an IOException; connect and
		// write give up after 8 and 12 seconds.
		client = new OkHttpClient.Builder()		
			.connectTimeout ( 8, TimeUnit.SECONDS )
			.readTimeout ( 128, TimeUnit.SECONDS )
			.writeTimeout ( 12, TimeUnit.SECONDS )
			.build();		
	}

	private DartApi() {}

	/**
	 * The api name is appended directly to the base URL taken from the cargo.renewal.url system
	 * property, so the base needs its trailing slash. A non-2xx status, a missing body, a JSON
	 * null, IO errors and malformed JSON all yield null.
	 */
	public static < T1,T2 > T2 doHttpCall ( String api, T1 post, Class<T1> reqClass, Class<T2> respClass ) {		
		JsonAdapter < T1 > reqAdapter = moshi.adapter ( reqClass );
		JsonAdapter < T2 > respAdapter = moshi.adapter ( respClass );

		String json = reqAdapter.toJson ( post );
		RequestBody body = RequestBody.create ( json, JSON );
		Request request = new Request.Builder()
			.url ( System.getProperty ( "cargo.renewal.url", "https://renewal.example/renewal/" ) + api )
			.post ( body )
			.build();
		try (
			Response response = client.newCall ( request ).execute()
		) {
			if ( !response.isSuccessful() ) {
				logger.error ( "HTTP request failed: {} - {}", response.code(), response.message() );
				return null;
			}
			try (
				ResponseBody respBody = response.body()
			) {
				if ( respBody == null ) {
					logger.error ( "HTTP empty response body" );
					return null;
				}
				T2 respJson = respAdapter.fromJson ( respBody.source() );
				if ( respJson == null ) {
					logger.error ( "HTTP failed to parse JSON" );
					return null;
				}
				return respJson;
			}
		} catch ( IOException | JsonDataException ex ) {
			logger.error ( "", ex );
		}
		return null;
	}
}
