/*
 * Makes a Bitmap passable through a Parcel by compressing it to JPEG bytes. writeToParcel writes a
 * length followed by the bytes, or a single 0 when there is no bitmap. The Parcel constructor used
 * by CREATOR reads the same layout back and decodes it. The round trip re-encodes as JPEG even at
 * quality 100, so pixels can change and any transparency is lost.
 */
package it.quanoto.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class SerializedBitmap implements Parcelable {

    private Bitmap bitmap;

    public static final Parcelable.Creator<SerializedBitmap> CREATOR
            = new Parcelable.Creator<SerializedBitmap>() {

        @Override
        public SerializedBitmap createFromParcel(Parcel parcel) {
            return new SerializedBitmap(parcel);
        }

        @Override
        public SerializedBitmap[] newArray(int i) {
            return new SerializedBitmap[i];
        }

    };

    public Bitmap getBitmap() {
        return bitmap;
    }

    public SerializedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    protected SerializedBitmap(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A length of 0 is the marker the reading side turns back into a null bitmap.
        if (bitmap == null) {
            parcel.writeInt(0);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // The length goes first so the reader can size its array before readByteArray.
            parcel.writeInt(byteArray.length);
            parcel.writeByteArray(byteArray);
        }

    }

    private void readFromParcel(Parcel in) {
        int lenght = in.readInt();
        // The layout must match writeToParcel exactly; on a length of 0 nothing more is read and
        // bitmap stays null.
        if (lenght > 0) {
            byte[] byteArr = new byte[lenght];
            in.readByteArray(byteArr);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decodes at 4 bytes per pixel, whatever config the original bitmap had.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, opt);
        }

    }
}
