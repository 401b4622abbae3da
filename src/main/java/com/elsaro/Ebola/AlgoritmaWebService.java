/*
 * Sends one HTTP request on an AsyncTask background thread and hands the response body, with a
 * SUCCESS or ERROR state, to the caller's delegate on the main thread. doInBackground keeps the
 * parameter object, writes the optional body and reads the normal or error stream. onPostExecute
 * then passes the state, the body and that same parameter object to the delegate, so its
 * webServiceType and returnParameter come back with the answer.
 */
package com.elsaro.Ebola;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class AlgoritmaWebService extends AsyncTask<AlgoritmaWebService.AlgoritmaWebServiceParam, Void, String> {

	private static final String ClassName = "AlgoritmaWebService";

	private AlgoritmaWebServiceParam param;
	/**
	 * Starts as ERROR and becomes SUCCESS only for a 2xx code, so an exception or any other status
	 * leaves it ERROR.
	 */
	private AlgoritmaWebServiceResponseEnum state = AlgoritmaWebServiceResponseEnum.AlgoritmaWebServiceResponseEnum_ERROR;

	@Override
	protected String doInBackground(AlgoritmaWebServiceParam... params) {
		Log.i(ClassName, ClassName + ":doInBackground");
		param = params[0];
		StringBuilder responseData = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(param.uri).openConnection();
			connection.setRequestMethod(param.httpMethod.name());
			connection.setRequestProperty("Content-Type", param.contentType);
			if (param.httpBody != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(param.httpBody.getBytes("UTF-8"));
				out.close();
			}
			int responseCode = connection.getResponseCode();
			// getInputStream throws for 4xx and 5xx codes, so the error stream is read instead;
			// that stream may be null when the server sent no body.
			InputStream in = (responseCode < 400) ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				// Lines are appended without their line breaks, so a multi-line body comes back as
				// one line.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					responseData.append(line);
				}
				reader.close();
			}
			if (responseCode >= 200 && responseCode < 300) {
				state = AlgoritmaWebServiceResponseEnum.AlgoritmaWebServiceResponseEnum_SUCCESS;
			}
		} catch (Exception e) {
			// Whatever was read before the failure is still returned, with state left ERROR;
			// valueOf turns a null message into "null" for the log call.
			Log.e(ClassName + ":doInBackground", String.valueOf(e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return responseData.toString();
	}

	@Override
	protected void onPostExecute(String responseData) {
		param.curentDelegate.onWebServiceResponse(state, responseData, param);
	}

	/**
	 * Being a non-static inner class, it can only be created through an AlgoritmaWebService
	 * instance.
	 */
	public class AlgoritmaWebServiceParam {
		public String contentType;
		public AlgoritmaWebServiceDelegate curentDelegate;
		public String httpBody;
		public AlgoritmaWebServiceHttpMethod httpMethod;
		public String uri;
		public String webServiceType;
		public Context context;
		public Object returnParameter;
	}

	public interface AlgoritmaWebServiceDelegate {
		public void onWebServiceResponse(AlgoritmaWebServiceResponseEnum state, String responseData, AlgoritmaWebServiceParam param);
	}

	public enum AlgoritmaWebServiceHttpMethod {
		POST
	}

	public enum AlgoritmaWebServiceResponseEnum {
		AlgoritmaWebServiceResponseEnum_SUCCESS,
		AlgoritmaWebServiceResponseEnum_ERROR
	}
}
