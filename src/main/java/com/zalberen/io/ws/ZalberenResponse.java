/*
 * Top-level response envelope: Gson reads the BaseResponse from the JSON key "d", and
 * ZalberenRequest checks its code before delivery.
 */
package com.zalberen.io.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ZalberenResponse<T> implements Serializable {

	private static final long serialVersionUID = -6744166514192278276L;

	@SerializedName("d")
	public BaseResponse<T> response;
	
	@Override
	public String toString() {
		return "ZalberenResponse [response=" + response + "]";
	}

}
