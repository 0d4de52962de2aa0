package com.solletia.nscreen.mobile.market.request;

import org.apache.http.entity.ContentProducer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 写出 multipart/form-data 正文：先是各表单字段，再是上传的数据，
 * 分隔符与BaseRequest设置的 Content-Type 中的 boundary 一致
 */
public class MultiProducer implements ContentProducer {
	private static final String BOUNDARY = "----123456789";
	private static final String CRLF = "\r\n";

	private final byte[] mUploadData;
	private final String mMimeType;
	private final HashMap<String, String> mFields;

	public MultiProducer(byte[] uploadData, String mimeType, HashMap<String, String> fields) {
		mUploadData = uploadData;
		mMimeType = mimeType;
		mFields = fields;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (mFields != null) {
			for (Map.Entry<String, String> field : mFields.entrySet()) {
				write(out, "--" + BOUNDARY + CRLF
						+ "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + CRLF + CRLF
						+ field.getValue() + CRLF);
			}
		}
		write(out, "--" + BOUNDARY + CRLF
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"file\"" + CRLF
				+ "Content-Type: " + mMimeType + CRLF + CRLF);
		out.write(mUploadData);
		write(out, CRLF + "--" + BOUNDARY + "--" + CRLF);
		out.flush();
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
