/*
 * Checks that ScanParam and ShareItems come back from a Parcel with the fields set before.
 * roundTrip writes a value, rewinds the parcel and reads a copy with the given CREATOR. ScanParam
 * is compared through toString, while ShareItems, built from JSON with Gson, is compared field by
 * field, down to the nested timeline item.
 */
package com.mivotra.dejavu.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivotra.dejavu.model.share.ShareItem;
import com.mivotra.dejavu.model.share.ShareItemType;
import com.mivotra.dejavu.model.share.ShareItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding, createFromParcel would start reading at the end of the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy has already been read out, so the parcel can go back to the pool before the
        // copy is returned.
        parcel.recycle();
        return copy;
    }

    @Test
    public void scanParamAndShareItemsKeepTheFieldsTheScreensRead() {
        ScanParam scan = new ScanParam();
        scan.mode = ScanParam.MODE_SCAN_AND_IMAGE;
        scan.initialTab = ScanParam.SELECTED_TAB_IMAGE;
        scan.maxImageWidth = 1080;
        scan.maxImageHeight = 1920;
        scan.allowedCodeFormats = java.util.Arrays.asList("QR_CODE", "EAN_13");
        scan.allowedQrCodeHosts = java.util.Arrays.asList("mivotra.com");
        ScanParam scanCopy = roundTrip(scan, ScanParam.CREATOR);
        // Only what ScanParam.toString prints is compared; a field it leaves out would not be
        // checked.
        assertEquals(scan.toString(), scanCopy.toString());

        // Gson maps "webpage" to the ShareItemType constant of that name and 0.5 to the float
        // opacity.
        ShareItems items = new com.google.gson.Gson().fromJson(
            "{\"timeline\":{\"type\":\"webpage\",\"title\":\"t\",\"link\":\"https://mivotra.com/a\","
                + "\"imgUrl\":\"https://mivotra.com/a.png\",\"desc\":\"d\"},\"callback\":\"cb\",\"opacity\":0.5}",
            ShareItems.class);
        ShareItems itemsCopy = roundTrip(items, ShareItems.CREATOR);
        assertEquals("cb", itemsCopy.callback);
        // Delta 0 is enough because 0.5 is exact as a float.
        assertEquals(0.5f, itemsCopy.opacity, 0f);
        ShareItem timeline = itemsCopy.timeline;
        assertEquals(ShareItemType.webpage, timeline.type);
        assertEquals("t", timeline.title);
        assertEquals("https://mivotra.com/a", timeline.link);
        assertEquals("https://mivotra.com/a.png", timeline.imgUrl);
        assertEquals("d", timeline.desc);
    }
}
