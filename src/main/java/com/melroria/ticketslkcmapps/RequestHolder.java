/*
 * Declares a getter and setter for holding one Glide Request.
 */
package com.melroria.ticketslkcmapps;

import com.bumptech.glide.request.Request;

public interface RequestHolder {

	void setRequest(Request request);

	Request getRequest();
}
