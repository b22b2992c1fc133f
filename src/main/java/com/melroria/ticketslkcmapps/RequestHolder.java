package com.melroria.ticketslkcmapps;

import com.bumptech.glide.f.b_2;

/**
 * Holds the image-loading request attached to an object.
 */
public interface RequestHolder {

	void setRequest(b_2 request);

	b_2 getRequest();
}
