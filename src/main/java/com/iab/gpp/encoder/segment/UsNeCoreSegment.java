/*
 * Defines the bit layout, defaults and allowed values of this core segment, and converts it to and
 * from a base64url string. initializeFields builds the fields with their widths and validators.
 * encodeSegment writes them as one bit string in getFieldNames order and then base64url-encodes
 * it. decodeSegment reverses both steps into the supplied fields and wraps any failure in
 * DecodingException. The inherited base class decides when these hooks are invoked.
 */
package com.iab.gpp.encoder.segment;

import com.iab.gpp.encoder.base64.AbstractBase64UrlEncoder;
import com.iab.gpp.encoder.base64.CompressedBase64UrlEncoder;
import com.iab.gpp.encoder.bitstring.BitStringEncoder;
import com.iab.gpp.encoder.datatype.EncodableFixedInteger;
import com.iab.gpp.encoder.datatype.EncodableFixedIntegerList;
import com.iab.gpp.encoder.error.DecodingException;
import com.iab.gpp.encoder.field.EncodableBitStringFields;
import com.iab.gpp.encoder.field.UsNeField;
import com.iab.gpp.encoder.section.UsNe;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Instances of this class can be used for encoding/decoding the UsNe Core Segment.
 *
 */
public class UsNeCoreSegment extends AbstractLazilyEncodableSegment<EncodableBitStringFields> {

    /**
     * Shared singleton encoders; the base64 step is the compressed variant rather than plain
     * base64url.
     */
    private AbstractBase64UrlEncoder base64UrlEncoder = CompressedBase64UrlEncoder.getInstance();

    private BitStringEncoder bitStringEncoder = BitStringEncoder.getInstance();

    /**
     * Instantiates an empty {@link UsNeCoreSegment} instance.
     */
    public UsNeCoreSegment() {

    }

    /**
     * Instantiates an {@link UsNeCoreSegment} instance and decodes the given {@code segmentString}.
     *
     * @param segmentString Encoded {@link UsNeCoreSegment} to be decoded.
     */
    public UsNeCoreSegment(String segmentString) {
        // Decoding happens at construction time through the inherited decode.
        decode(segmentString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getFieldNames() {
        // This list's order is the order fields are written to and read from the bit string, so
        // the layout depends on it.
        return UsNeField.USNE_CORE_SEGMENT_FIELD_NAMES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EncodableBitStringFields initializeFields() {
        // A 2-bit field can hold 0 to 3; this validator rejects 3.
        Predicate<Integer> zeroToTwo = integer -> integer >= 0 && integer <= 2;

        // Rejects both 0 and 3, leaving only 1 and 2.
        Predicate<Integer> oneToTwo = integer -> integer >= 1 && integer <= 2;

        // Every element must be in 0..2; an empty list passes because the loop never returns
        // false.
        Predicate<List<Integer>> allBetweenZeroAndTwo = integers -> {
            for (int integer : integers) {
                if (!(integer >= 0 && integer <= 2)) {
                    return false;
                }
            }
            return true;
        };

        EncodableBitStringFields encodableBitStringFields = new EncodableBitStringFields();
        encodableBitStringFields.put(
                UsNeField.VERSION,
                new EncodableFixedInteger(6, UsNe.VERSION));
        encodableBitStringFields.put(
                UsNeField.PROCESSING_NOTICE,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.SALE_OPT_OUT_NOTICE,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.TARGETED_ADVERTISING_OPT_OUT_NOTICE,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.SALE_OPT_OUT,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.TARGETED_ADVERTISING_OPT_OUT,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        // Eight 2-bit entries, so this field takes 16 bits, each entry defaulting to 0.
        encodableBitStringFields.put(
                UsNeField.SENSITIVE_DATA_PROCESSING,
                new EncodableFixedIntegerList(2, Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0)).withValidator(allBetweenZeroAndTwo));
        encodableBitStringFields.put(
                UsNeField.KNOWN_CHILD_SENSITIVE_DATA_CONSENTS,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.ADDITIONAL_DATA_PROCESSING_CONSENT,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.MSPA_COVERED_TRANSACTION,
                new EncodableFixedInteger(2, 1).withValidator(oneToTwo));
        encodableBitStringFields.put(
                UsNeField.MSPA_OPT_OUT_OPTION_MODE,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        encodableBitStringFields.put(
                UsNeField.MSPA_SERVICE_PROVIDER_MODE,
                new EncodableFixedInteger(2, 0).withValidator(zeroToTwo));
        return encodableBitStringFields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String encodeSegment(EncodableBitStringFields fields) {
        // With the widths above the bit string is 6 + 5×2 + 16 + 5×2 = 42 bits, laid out in
        // field-name order.
        String bitString = bitStringEncoder.encode(fields, getFieldNames());
        return base64UrlEncoder.encode(bitString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void decodeSegment(String segmentString, EncodableBitStringFields decodedFields) {
        if (segmentString == null || segmentString.isEmpty()) {
            fields.reset(decodedFields);
        }
        try {
            // Base64 decoding comes first, then the bits are split into fields by name order. An
            // exception from either step is rethrown as DecodingException with the input string in
            // its message.
            String bitString = base64UrlEncoder.decode(segmentString);
            bitStringEncoder.decode(bitString, getFieldNames(), decodedFields);
        } catch (Exception e) {
            throw new DecodingException("Unable to decode UsNeCoreSegment '" + segmentString + "'", e);
        }
    }

}
