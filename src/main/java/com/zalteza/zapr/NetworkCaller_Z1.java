/*
 * Wraps Apache HttpClient GET and multipart POST requests and bitmap downloads, and leaves most
 * results in public fields rather than in return values. makeNetworkCall is the entry point: it
 * stores the request tag in code, builds the URL and routes to getString, post, getStream,
 * getBitmap or getBitmapFromFacebook. The result goes to responseString, inputStream or
 * bitmap_image, with the status in statusCode. The lower-level GET and POST methods read code, so
 * makeNetworkCall must set it first; while it is null, code.equals throws, the catch sets
 * responseResult false and null is returned. Static deviceID feeds the Authorization header, and
 * static multipart must hold the body before a POST or UPDATE call.
 */
package com.zalteza.zapr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalteza.zaprSdkBase.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

import torrolia.SplashScreen;

public class NetworkCaller_Z1 {

	/**
	 * Contains Methods to perform a NetworkCall GET and POST via multipart.
	 * */
	String urlBase = "http://appmm.example/";
	/**
	 * Request tag copied from makeNetworkCall's codeX; the GET and POST methods compare it with
	 * "WikiSummary", "Facebook_SignUp" and "TimeSync" to choose headers and URL suffixes.
	 */
	private String code;
	private String headerState;
	/**
	 * Set only by the GET1 branch of makeNetworkCall; the stream is left unread, so the caller
	 * must read and close it.
	 */
	public InputStream inputStream;
	private Bitmap temp_bitmap;
	public Bitmap bitmap_image;
	public String responseString;
	/**
	 * Status of the last HTTP response, also forced to 200 by some makeNetworkCall branches and by
	 * getBitmapFromFacebook; on a failed request it keeps its previous value.
	 */
	public int statusCode;
	public DisplayMetrics displayMetrics;
	/**
	 * Screen density factor used by getBitmap for the decode target density and by
	 * getBitmapFromFacebook for the thumbnail size.
	 */
	public float density = (float) 0.0;
	/**
	 * True only when the request executed and its body stream was obtained without an exception; a
	 * 4xx or 5xx status still leaves it true.
	 */
	public boolean responseResult = false;
	public Bitmap bitmap;
	private Intent intent;
	/**
	 * Created lazily by getBitmap and reused on later calls of the same instance.
	 */
	public ImageCache cache;
	/**
	 * Static, so shared by every instance; deviceID is concatenated into getAuthString.
	 */
	public static String deviceID, emailID, facebookID;
	Context ctx;
	Logger logger;
	/**
	 * Body sent by the POST and UPDATE branches of makeNetworkCall; it is static, so one
	 * assignment serves all instances until it is replaced.
	 */
	public static MultipartEntity multipart = null;
	public static MultipartEntityBuilder multipartEntityBuilder = null;

	/**
	 * Ignores its argument; ctx, logger and displayMetrics stay null.
	 */
	public NetworkCaller_Z1(String emailIDX) {
	}

	public NetworkCaller_Z1(Context context){
		ctx = context;
		logger = new Logger(context);
	}

	
	/**
	 * Sets metrics and context but leaves logger null, unlike the Context-only constructor.
	 */
	public NetworkCaller_Z1(DisplayMetrics displayMetrics, Context cntxt)
	{
		this.displayMetrics = displayMetrics;
		ctx =cntxt;
	}
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int status) {
		statusCode = status;
	}

	public NetworkCaller_Z1() {
	}

	public NetworkCaller_Z1(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}

	/**
	 * Performs an HTTP GET and returns the (gzip-decoded) response body as an
	 * InputStream.
	 * 
	 * @param url
	 * */
	public InputStream getInputStream(String url) {
		InputStream is = null;
		try {
			responseResult = false;
			HttpClient httpClient = new DefaultHttpClient();
			if (code.equals("WikiSummary")) {
				Log.v("Wikipedia","Adding user agent");
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,"http://app.example");
			}
			// setting url
			HttpGet httpGet = new HttpGet(url);
			Log.v("URL", url);
			// Setting Authorization String
			String authStr = getAuthString();
			// The Authorization header goes only to URLs containing "zapr"; other hosts are
			// requested without it.
			if (url.contains("zapr"))
				httpGet.setHeader("Authorization", authStr);
			httpGet.addHeader("Accept-Encoding", "gzip");
			// Executing GET Call
			HttpResponse response = httpClient.execute(httpGet);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			
			// The stream is wrapped for decompression only when the server answers with gzip
			// encoding; otherwise the raw entity stream is returned.
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
		    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		        is = new GZIPInputStream(is);
		    }
			// The status is read after the body stream is obtained, so an exception before this
			// point leaves statusCode unchanged from the previous call.
			statusCode = response.getStatusLine().getStatusCode();
			responseResult = true;
		} catch (Exception e) {
			responseResult = false;
			e.printStackTrace();
		}
		// Null on any exception; a non-null stream belongs to the caller, who must close it.
		return is;
	}

	/**
	 * Same request as getInputStream, but it also logs the URL and status; getStream uses it for
	 * the GET1 path.
	 */
	public InputStream getInputStream1(String url) {
		Log.v("GET URL", url);
		InputStream is1 = null;
		try {
			responseResult = false;
			HttpClient httpClient = new DefaultHttpClient();
			if (code.equals("WikiSummary")) {
				Log.v("Wikipedia","Adding user agent");
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,"http://app.example");
			}
			// setting url
			HttpGet httpGet = new HttpGet(url);

			// Setting Authorization String
			String authStr = getAuthString();
			if (url.contains("zapr"))
				httpGet.setHeader("Authorization", authStr);

			httpGet.addHeader("Accept-Encoding", "gzip");
			// Executing GET Call
			HttpResponse response = httpClient.execute(httpGet);

			HttpEntity entity = response.getEntity();
			is1 = entity.getContent();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
		    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		        is1 = new GZIPInputStream(is1);
		    }
			
			Log.v("Status Code", response.getStatusLine().getStatusCode() + "");
			statusCode = response.getStatusLine().getStatusCode();
			responseResult = true;
		} catch (Exception e) {
			responseResult = false;
			e.printStackTrace();
		}
		return is1;
	}

	/**
	 * This method Returns InputStream from string and a Multipart Object by
	 * Posting
	 * 
	 * @param url
	 * @param multipart
	 * */
	public InputStream postInputStream(String url, MultipartEntity multipart) {
		InputStream is = null;
		try {
			responseResult = false;
			// Creating new instance of HttpClient
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(url);

			// Setting Authorization String
			String authStr = getAuthString();
			// Unlike the GET methods, the header depends on the tag rather than the URL: every
			// POST except tag "Facebook_SignUp" carries it.
			if (!code.equals("Facebook_SignUp"))
				httpPost.setHeader("Authorization", authStr);

			// setting multipart object
			httpPost.setEntity(multipart);
			// Executing Post request

			HttpResponse response = httpClient.execute(httpPost);

			// No Accept-Encoding header is sent and no gzip wrapping is done, so the body is
			// returned as received.
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			Log.v("Returned Status", "Code on first call "
					+ response.getStatusLine().getStatusCode());
			statusCode = response.getStatusLine().getStatusCode();
			responseResult = true;
		} catch (Exception e) {
			responseResult = false;
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * This method Returns String from Input Stream
	 * 
	 * @param is
	 * */
	public String makeString(InputStream is) {
		// Stays "" when reading fails, including a null stream, whose NullPointerException the
		// empty catch absorbs.
		String result = "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"UTF-8"), 1024);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				// Each line gets "\n" appended, so line endings are normalised and a non-empty
				// result always ends with one; "a\r\nb" becomes "a\nb\n".
				sb.append(line + "\n");
			}
			// The stream is closed only on the success path.
			is.close();
			result = sb.toString();
		} catch (Exception e) {

		}
		return result;
	}

	public String getAuthString() {
		// Built at call time, so changes to deviceID or the locale show up on the next request; a
		// null deviceID appears as the text "null".
		return "ZAPR_DEVICE device_id=" + deviceID
				+ "&package_name=" + SplashScreen.PACKAGE_NAME + "&locale=" + Locale
				.getDefault().getLanguage();
	}

	/**
	 * This method returns String Object from a URL
	 * 
	 * @param urlLink
	 * */
	public String getString(String urlLink) {
		// A failed GET yields null from getInputStream, which makeString turns into "".
		return makeString(getInputStream(urlLink));
	}

	public InputStream getStream(String urlLink) {
		return getInputStream1(urlLink);
	}

	/**
	 * This method Returns String from a URL by Posting data
	 * 
	 * @param urllink
	 * @param multipart
	 * */
	public String post(String urllink, MultipartEntity multipart) {
		return makeString(postInputStream(urllink, multipart));
	}

	public Bitmap getBitmap(String urllink) {
		if (cache == null) {
			cache = new ImageCache();
		}
		// Cleared so that a failed download or decode returns null; the decoded image goes to
		// temp_bitmap, not to this field.
		bitmap = null;
		try {
			InputStream is = getInputStream(urllink);
			byte[] bytes_temp;
			bytes_temp = convertInputStreamToByteArray(is);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// With both densities set, BitmapFactory scales by inTargetDensity/inDensity: density
			// 3.0 gives a target of 6, so the image is scaled by 6/4 = 1.5.
			options.inDensity = 4;
			options.inTargetDensity = (int) (density * 2);

			BitmapFactory.decodeByteArray(bytes_temp, 0, bytes_temp.length,
					options);
			// The options are passed to ImageCache.addInBitmapOptions together with the cache only
			// on Honeycomb and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ImageCache.addInBitmapOptions(options, cache);
			}
			temp_bitmap = BitmapFactory.decodeByteArray(bytes_temp, 0,
					bytes_temp.length, options);
			if (temp_bitmap != null) {
				Log.v("Bitmap", "Downloaded");
				return temp_bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Copies the stream in 1024-byte chunks and closes it; returns null on IOException, while a
	 * null stream throws NullPointerException, which getBitmap's catch absorbs.
	 */
	public byte[] convertInputStreamToByteArray(InputStream inputStream) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count = -1;
			while ((count = inputStream.read(data)) != -1)
				bos.write(data, 0, count);

			bos.flush();
			bos.close();
			inputStream.close();
			bytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public Bitmap getBitmapFromFacebook(String urllink) {
		URL img_value = null;
		Bitmap bitmap = null;
		Log.v("Facebook Image URL : ", urllink);
		try {
			// A malformed URL leaves img_value null, so openConnection below throws and the catch
			// returns a null bitmap.
			img_value = new URL(urllink);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			// Uses a plain URL connection rather than HttpClient, so no Authorization header is
			// sent and statusCode is set only on success.
			Bitmap temp_bitmap = BitmapFactory.decodeStream(img_value
					.openConnection().getInputStream());
			// The target is 120 density-scaled pixels, rounded: density 2.0 gives (int)(240.5) =
			// 240 for both sides.
			bitmap = getResizedBitmap(temp_bitmap,
					(int) (120 * density + 0.5f), (int) (120 * density + 0.5f));
			temp_bitmap.recycle();
			setStatusCode(HttpStatus.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			Log.v("Bitmap from facebook", "NULL");
		} else {
			Log.v("FB Bitmap Height/Width", bitmap.getHeight() + "/"
					+ bitmap.getWidth());
		}
		return bitmap;
	}

	public String makeNetworkCall(String urlsString, String methodX, String codeX) {
		// Reset before the branches run so a thrown exception still returns a defined tag; the
		// method returns codeX, not the response.
		code = "";
		headerState = methodX;
		try {
			String method = methodX;
			code = codeX;

			if (method.equals("GET")) {// This case is invoked when HTTP Get is
										// the method
				try {
					String url;
					// Relative paths get the urlBase prefix and a ".json" suffix unless the URL
					// already contains "json" or the tag is "TimeSync": "users/5" becomes urlBase
					// + "users/5.json".
					if (!(urlsString.contains("http"))) {
						url = urlBase + urlsString;
						if (!url.contains("json") && !code.equals("TimeSync"))
							url = url + ".json";
					} else
						url = urlsString;
					Log.v("URL in get", url);
					responseString = "";
					responseString = getString(url);
					Log.v("Response in get",responseString + " -- ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (method.equals("POST")) {
				try {
					String url = urlBase + urlsString;
					if (urlsString.contains("http"))
						url = urlsString;
					Log.v("POST URL : ", url);
					responseString = "";
					Log.v("Post",url);
					responseString = post(url, multipart);
					Log.v("Response in post", responseString);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (method.equals("UPDATE")) {
				try {
					String url = urlBase + urlsString;
					if (urlsString.contains("http"))
						url = urlsString;
					Log.v("POST URL : ", url);
					responseString = "";
					Log.v("Post",url);
					responseString = post(url, multipart);
					Log.v("Response in post", responseString);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (method.equals("fetch image")) {
				String url;
				if (!urlsString.contains("http"))
					url = urlBase + urlsString;
				else
					url = urlsString;
				try {
					bitmap_image = getBitmap(url);
				} catch (Exception e) {
					bitmap_image = null;
					e.printStackTrace();
				}
			} else if (method.equals("fetch image from facebook")) {
				// The argument is placed into the picture path of the Graph endpoint, so it must
				// be a user id rather than a URL.
				String urlString = "https://graph.facebook.com/" + urlsString
						+ "/picture?type=normal";
				bitmap_image = getBitmapFromFacebook(urlString);
			} else if (method.equals("fetch friends list")) {
				responseString = getString("https://graph.facebook.com/me/friends?access_token=");
				// The status is normalised to 200 only when the request succeeded with a status
				// below 400; otherwise the real status stays.
				if (responseResult && statusCode < HttpStatus.SC_BAD_REQUEST)
					setStatusCode(HttpStatus.SC_OK);
				Log.v("FaceBook", responseString);
			} else if (method.equals("fetch me")) {
				responseString = getString("http://graph.facebook.com/"
						+ urlsString + "?fields=id,name");
				// for validating the facebook call
				if (responseResult && statusCode < HttpStatus.SC_BAD_REQUEST)
					setStatusCode(HttpStatus.SC_OK);// 200
				Log.v("FaceBook in fm", responseString);
			} else if (method.equals("GET1"))// This case is invoked when HTTP
											// Get is the method
			{
				try {
					String url;
					if (!(urlsString.contains("http"))) {
						url = urlBase + urlsString;
						// This branch checks for ".json" with the dot, while GET checks "json": a
						// path "jsonfeed" is left unchanged by GET but becomes "jsonfeed.json"
						// here.
						if (!url.contains(".json") && !code.equals("TimeSync"))
							url = url + ".json";
					} else
						url = urlsString;
					Log.v("URL in get", url);
					responseString = "";
					// Only the stream is stored; responseString stays "" for this method.
					inputStream = getStream(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// An unrecognised method string makes no request and still returns codeX.
		return code;
	}

	/**
	 * Takes height before width; each scale factor is capped at 0.99, so the bitmap only shrinks:
	 * a 100x100 source asked for 240x240 comes out 99x99, while 200 wide by 300 high asked for
	 * 180x180 gives 0.9 and 0.6, so 180x180.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		if (scaleWidth >= 1)
			scaleWidth = (float) 0.99;
		if (scaleHeight >= 1)
			scaleHeight = (float) 0.99;
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = null;
		try {
			// Filtering is off, so pixels are sampled without smoothing; if this throws, the
			// method returns null.
			resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Log.e("Resized Dimensions : ","RWidth : " + resizedBitmap.getWidth() + " RHeight : "+ resizedBitmap.getHeight());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return resizedBitmap;
	}
}
