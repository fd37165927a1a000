/*
 * Generic Gson envelope for server replies: a numeric code, a count, a message and a payload of
 * type T, each mapped to a capitalised JSON key.
 */
package com.zalberen.io.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse<T> implements Serializable {
	private static final long serialVersionUID = 8596457067517482453L;
	@SerializedName("Code")
	public int code;
	@SerializedName("Count")
	public int count;
	@SerializedName("Message")
	public String message;
	@SerializedName("Data")
	public T data;

	@Override
	public String toString() {
		return "BaseResponse [code=" + code + ", count=" + count + ", message=" + message + ", data=" + data + "]";
	}
}
