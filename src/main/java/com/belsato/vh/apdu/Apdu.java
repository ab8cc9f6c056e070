/*
 * Wraps one top-level protocol message: a 16-bit choice tag and a 16-bit length, followed by the
 * body that the tag selects. Decoding lets ShortPairApdu read the tag pair and then hands the same
 * stream to the matching message class. Encoding works the other way: it picks the tag from the
 * body's runtime type and measures the body by encoding it once. Apdu itself only delegates to its
 * ApduBody.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Apdu implements Encodable {
    public final static class ApduBody extends ShortPairApdu implements Encodable {
        Encodable content = null;

        public ApduBody(final ByteArrayInputStream bufIn) throws IOException {
            super(bufIn);

            // the first value is the APDU choice tag
            switch (this.firstValue.value) {
                // A tag outside the six listed cases matches nothing, so content stays null and
                // the bytes after the tag pair are left unread in the stream.
                case 0xE200: {
                    this.content = new AarqApdu(bufIn);
                }
                break;
                case 0xE300: {
                    this.content = new AssociateResponseApdu(bufIn);
                }
                break;
                case 0xE400: {
                    this.content = new RlrqApdu(bufIn);
                }
                break;
                case 0xE500: {
                    this.content = new ReleaseResponseApdu(bufIn);
                }
                break;
                case 0xE600: {
                    this.content = new AbortApdu(bufIn);
                }
                break;
                case 0xE700: {
                    this.content = new PresentationApdu(bufIn);
                }
                break;
            }
        }

        /**
         * Builds the header from a body that already exists; a body of any other type leaves the
         * tag as the superclass initialized it.
         */
        public ApduBody(final Encodable _content) throws IOException {
            if (_content instanceof PresentationApdu) {
                this.firstValue.value = 0xE700;
            } else if (_content instanceof AarqApdu) {
                this.firstValue.value = 0xE200;
            } else if (_content instanceof AssociateResponseApdu) {
                this.firstValue.value = 0xE300;
            } else if (_content instanceof RlrqApdu) {
                this.firstValue.value = 0xE400;
            } else if (_content instanceof ReleaseResponseApdu) {
                this.firstValue.value = 0xE500;
            } else if (_content instanceof AbortApdu) {
                this.firstValue.value = 0xE600;
            }

            {
                // The body is serialized here only to learn its length; an AbortApdu, for example,
                // encodes to 2 bytes, so the length field becomes 2. toBytes serializes the body
                // again.
                final byte[] bodyData = _content.toBytes();
                this.secondValue.value = bodyData.length;
            }

            this.content = _content;
        }

        @Override
        public final byte[] toBytes()
                throws IOException {
            final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

            // The superclass writes the tag and length first, so the output is tag, length, then
            // the freshly encoded body bytes.
            bufOut.write(super.toBytes());
            bufOut.write(this.content.toBytes());

            return bufOut.toByteArray();
        }
    }

    ApduBody body;

    public Apdu(final ByteArrayInputStream bufIn) throws IOException {
        this.body = new ApduBody(bufIn);
    }

    public Apdu(ApduBody body) {
        this.body = body;
    }

    @Override
    public final String toString() {
        // Only the body is shown; the tag and length are not printed, and a body left null by an
        // unknown tag prints as "null".
        return String.valueOf(this.body.content);
    }

    @Override
    public final byte[] toBytes()
            throws IOException {
        final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
        bufOut.write(this.body.toBytes());
        return bufOut.toByteArray();
    }
}
