/*
 * Parcelable holder for an image's URL, pixel size, file format and thumbnail URL, so it can be
 * passed through Intents and Bundles.
 */
package jp.mb.android.dynamic.utility;

import android.os.Parcel;
import android.os.Parcelable;

// DrawImageYahoo Parcelable class
public class DrawImageYahoo implements Parcelable {
	public String url;
	public int width = 0;
	public int height = 0;
	public String fileFormat;
	public String thumbnail_url;

	public DrawImageYahoo() {}
	/**
	 * Fields are read in exactly the order writeToParcel writes them; adding or reordering a field
	 * means changing both methods together.
	 */
	private DrawImageYahoo(Parcel in) {
		this.url = in.readString();
		this.width = in.readInt();
		this.height = in.readInt();
		this.fileFormat = in.readString();
		this.thumbnail_url = in.readString();
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.url);
		out.writeInt(this.width);
		out.writeInt(this.height);
		out.writeString(this.fileFormat);
		out.writeString(this.thumbnail_url);
	}
	public static final Parcelable.Creator<DrawImageYahoo> CREATOR
	= new Parcelable.Creator<DrawImageYahoo>() {
		public DrawImageYahoo createFromParcel(Parcel in) {
			return new DrawImageYahoo(in);
		}
		public DrawImageYahoo[] newArray(int size) {
			return new DrawImageYahoo[size];
		}
	};
}
