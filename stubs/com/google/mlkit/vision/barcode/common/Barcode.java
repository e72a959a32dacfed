// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One code that was read: its format, value, value type and fields, and where it stands. */
public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CONTACT_INFO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ISBN = 3;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_PRODUCT = 5;
    public static final int TYPE_SMS = 6;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;
    public static final int TYPE_GEO = 10;
    public static final int TYPE_CALENDAR_EVENT = 11;
    public static final int TYPE_DRIVER_LICENSE = 12;

    private final int format;
    private final String rawValue;
    private final String displayValue;
    private final Rect boundingBox;
    private int valueType = TYPE_TEXT;
    private UrlBookmark url;
    private WiFi wifi;
    private Email email;
    private Phone phone;
    private ContactInfo contactInfo;

    /** A code that ZXing read, in the upright image's pixels; format is its FORMAT_* bit. */
    public Barcode(Result result, int format) {
        this.format = format;
        rawValue = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);
        displayValue = parsed.getDisplayResult();
        // The box spans only ZXing's result points, so it falls short of the whole code that ML
        // Kit boxes. For a 1D code the points lie on one scan row, so the box has no height. For a
        // QR code they are the finder pattern centres.
        Rect box = null;
        for (ResultPoint p : result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints()) {
            if (p == null) continue;
            int x = Math.round(p.getX()), y = Math.round(p.getY());
            if (box == null) box = new Rect(x, y, x, y);
            else box.union(x, y);
        }
        boundingBox = box;
        switch (parsed.getType()) {
            case URI:
                valueType = TYPE_URL;
                url = new UrlBookmark(((URIParsedResult) parsed).getTitle(), ((URIParsedResult) parsed).getURI());
                break;
            case WIFI:
                valueType = TYPE_WIFI;
                WifiParsedResult w = (WifiParsedResult) parsed;
                String enc = w.getNetworkEncryption() == null ? "" : w.getNetworkEncryption().toUpperCase();
                wifi = new WiFi(w.getSsid(), w.getPassword(),
                    enc.startsWith("WPA") ? WiFi.TYPE_WPA : enc.equals("WEP") ? WiFi.TYPE_WEP : WiFi.TYPE_OPEN);
                break;
            case EMAIL_ADDRESS:
                valueType = TYPE_EMAIL;
                EmailAddressParsedResult e = (EmailAddressParsedResult) parsed;
                email = new Email(first(e.getTos()), e.getSubject(), e.getBody());
                break;
            case TEL:
                valueType = TYPE_PHONE;
                phone = new Phone(((TelParsedResult) parsed).getNumber());
                break;
            case PRODUCT:
                valueType = TYPE_PRODUCT;
                break;
            case ISBN:
                valueType = TYPE_ISBN;
                break;
            case ADDRESSBOOK:
                valueType = TYPE_CONTACT_INFO;
                AddressBookParsedResult a = (AddressBookParsedResult) parsed;
                List<Address> addresses = new ArrayList<>();
                for (String line : list(a.getAddresses())) addresses.add(new Address(line));
                List<Email> emails = new ArrayList<>();
                for (String address : list(a.getEmails())) emails.add(new Email(address, null, null));
                contactInfo = new ContactInfo(new PersonName(first(a.getNames())), a.getOrg(), a.getTitle(),
                    addresses, emails, list(a.getURLs()));
                break;
            // For SMS, calendar and geo codes only the value type is set, where ML Kit also gives
            // their parsed fields.
            case SMS:
                valueType = TYPE_SMS;
                break;
            case CALENDAR:
                valueType = TYPE_CALENDAR_EVENT;
                break;
            case GEO:
                valueType = TYPE_GEO;
                break;
            default:
                valueType = TYPE_TEXT;
        }
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    private static List<String> list(String[] values) {
        return values == null ? new ArrayList<>() : Arrays.asList(values);
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public int getValueType() {
        return valueType;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public UrlBookmark getUrl() {
        return url;
    }

    public WiFi getWifi() {
        return wifi;
    }

    public Email getEmail() {
        return email;
    }

    public Phone getPhone() {
        return phone;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public static class UrlBookmark {
        private final String title;
        private final String url;

        public UrlBookmark(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class WiFi {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_WPA = 2;
        public static final int TYPE_WEP = 3;

        private final String ssid;
        private final String password;
        private final int encryptionType;

        public WiFi(String ssid, String password, int encryptionType) {
            this.ssid = ssid;
            this.password = password;
            this.encryptionType = encryptionType;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPassword() {
            return password;
        }

        public int getEncryptionType() {
            return encryptionType;
        }
    }

    public static class Email {
        private final String address;
        private final String subject;
        private final String body;

        public Email(String address, String subject, String body) {
            this.address = address;
            this.subject = subject;
            this.body = body;
        }

        public String getAddress() {
            return address;
        }

        public String getSubject() {
            return subject;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return address;
        }
    }

    public static class Phone {
        private final String number;

        public Phone(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    public static class Address {
        private final String line;

        public Address(String line) {
            this.line = line;
        }

        @Override
        public String toString() {
            return line;
        }
    }

    public static class PersonName {
        private final String formattedName;

        public PersonName(String formattedName) {
            this.formattedName = formattedName;
        }

        public String getFormattedName() {
            return formattedName;
        }
    }

    public static class ContactInfo {
        private final PersonName name;
        private final String organization;
        private final String title;
        private final List<Address> addresses;
        private final List<Email> emails;
        private final List<String> urls;

        public ContactInfo(PersonName name, String organization, String title, List<Address> addresses,
                           List<Email> emails, List<String> urls) {
            this.name = name;
            this.organization = organization;
            this.title = title;
            this.addresses = addresses;
            this.emails = emails;
            this.urls = urls;
        }

        public PersonName getName() {
            return name;
        }

        public String getOrganization() {
            return organization;
        }

        public String getTitle() {
            return title;
        }

        public List<Address> getAddresses() {
            return addresses;
        }

        public List<Email> getEmails() {
            return emails;
        }

        public List<String> getUrls() {
            return urls;
        }
    }
}
