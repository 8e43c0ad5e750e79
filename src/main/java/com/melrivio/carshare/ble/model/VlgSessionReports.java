/*
 * Accumulates the raw bytes of one trip report and any number of signature blocks. It hands them
 * to CommonUtil.buildSessionReportV2Buffer and returns the result as single-line Base64 text. The
 * trip report is replaced as a whole by updateTripReportLite, signatures are appended in arrival
 * order, and reset empties both. Equality and hashing compare array contents, not array
 * references.
 */
package com.melrivio.carshare.ble.model;

import android.util.Base64;

import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class VlgSessionReports {

    /**
     * Starts as an empty array rather than null, so the checksum and buffer calls can run before
     * any trip report arrives.
     */
    private byte[] rawTrl = new byte[0];
    private List<byte[]> rawSignatures = new ArrayList<>();

    private String getBase64Value(byte[] singleEntry) {
        String stringValue = "";
        try {
            stringValue = Base64.encodeToString(singleEntry, Base64.NO_WRAP);
        } catch (Exception e) {
            // the empty string stands for an entry that cannot be encoded
        }
        return stringValue;
    }

    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

    public void addSignatures(byte[] signature) {
        // The array is stored as given, so later changes made by the caller show up in the built
        // reports.
        rawSignatures.add(signature);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VlgSessionReports that = (VlgSessionReports) o;
        // deepEquals on the two list snapshots compares signatures element by element and in
        // order, so the same signatures added in a different order are unequal.
        return Arrays.equals(this.rawTrl, that.rawTrl) && Arrays.deepEquals(this.rawSignatures.toArray(), that.rawSignatures.toArray());
    }

    public String getSignaturesReportBuffer() {
        // Same call as getTRLReportBuffer but with null in place of the trip report bytes.
        return getBase64Value(CommonUtil.buildSessionReportV2Buffer(null, rawSignatures));
    }

    public String getTRLReportBuffer() {
        return getBase64Value(CommonUtil.buildSessionReportV2Buffer(rawTrl, rawSignatures));
    }

    public int getTripReportChecksum() {
        return CommonUtil.computeCrc16(rawTrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(rawTrl), Arrays.deepHashCode(rawSignatures.toArray()));
    }

    public void reset() {
        rawSignatures.clear();
        rawTrl = new byte[0];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Trip Reports : {").append("\n");
        sb.append("    rawTrl : ").append(toIndentedString(Arrays.toString(rawTrl))).append("\n");
        sb.append("    rawSignatures : ").append(toIndentedString(Arrays.deepToString(rawSignatures.toArray()))).append("\n");
        sb.append("}");
        return sb.toString();
    }

    public void updateTripReportLite(byte[] newTripReport) {
        rawTrl = newTripReport;
    }
}
