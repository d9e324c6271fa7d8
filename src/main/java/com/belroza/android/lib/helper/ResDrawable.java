package com.belroza.android.lib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images of the screens, read from the PNG files that ship beside this class. Each file is a
 * plain placeholder, one solid shape.
 */
public class ResDrawable {

	public static Bitmap getHeader() {
		return load("header.png");
	}

	public static Bitmap getBack() {
		return load("back.png");
	}

	public static Bitmap getBlueArrow() {
		return load("bluearrow.png");
	}

	public static Bitmap getBlueArrow2() {
		return load("bluearrow2.png");
	}

	public static Bitmap getBtnRed() {
		return load("btnred.png");
	}

	public static Bitmap getBtnBlue() {
		return load("btnblue.png");
	}

	public static Bitmap getGreyButton() {
		return load("greybutton.png");
	}

	public static Bitmap getBlueButton() {
		return load("bluebutton.png");
	}

	public static Bitmap getRefresh() {
		return load("refresh.png");
	}

	public static Bitmap getFlecheblack() {
		return load("flecheblack.png");
	}

	public static Bitmap getAddBlue() {
		return load("addblue.png");
	}

	public static Bitmap getCadenas2b() {
		return load("cadenas2b.png");
	}

	/**
	 * Decodes a PNG from the class path; null when the file is missing.
	 */
	private static Bitmap load(String name) {
		InputStream in = ResDrawable.class.getResourceAsStream(name);
		if (in == null)
			return null;
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) { }
		}
	}
}
