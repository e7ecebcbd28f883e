package com.welviro.oetouch.ui.intents;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.BasicModalActivity;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents for pages shown on their own (BasicModalActivity) and for other apps: dialler, e-mail,
 * maps and camera. The nullable ones return null when there is nothing to act on or no app can
 * take the intent.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The page class needs a public no-argument constructor; BasicModalActivity builds it.
     */
    public static Intent newPageIntent(Context context, Class<? extends BaseFragment> page) {
        Intent intent = new Intent(context, BasicModalActivity.class);
        intent.putExtra("root_page", page.getName());
        return intent;
    }

    @Nullable
    public static Intent createDialIntent(Context context, String phone) {
        if (StringUtils.isNullOrEmpty(phone)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        return resolves(context, intent) ? intent : null;
    }

    public static Intent createEmailIntent(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", StringUtils.emptyIfNull(to), null));
        putMailFields(intent, to, subject, body);
        return intent;
    }

    /**
     * The attachment is handed to the mail app with read access.
     */
    public static Intent createEmailIntent(String to, String subject, String body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        putMailFields(intent, to, subject, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            grantUriAccess(intent, attachment, false);
        }
        return intent;
    }

    @Nullable
    public static Intent createMapIntent(Context context, Address address) {
        return createMapIntent(context, null, address);
    }

    /**
     * A geo query for the address, with the label shown on the pin when there is one.
     */
    @Nullable
    public static Intent createMapIntent(Context context, String label, Address address) {
        String location = formatAddress(address);
        if (location == null) {
            return null;
        }
        if (!StringUtils.isNullOrEmpty(label)) {
            location = location + " (" + label + ")";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location)));
        return resolves(context, intent) ? intent : null;
    }

    @Nullable
    public static Intent createDirectionsIntent(Address from, Address to) {
        String destination = formatAddress(to);
        String origin = formatAddress(from);
        if (destination == null && origin == null) {
            return null;
        }
        Uri.Builder uri = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
                .appendQueryParameter("api", "1");
        if (destination != null) {
            uri.appendQueryParameter("destination", destination);
        }
        if (origin != null) {
            uri.appendQueryParameter("origin", origin);
        }
        return new Intent(Intent.ACTION_VIEW, uri.build());
    }

    /**
     * The camera writes the photo to output.
     */
    @Nullable
    public static Intent createPhotoCaptureIntent(Context context, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        grantUriAccess(intent, output, true);
        return resolves(context, intent) ? intent : null;
    }

    /**
     * Read access, plus write access when asked. The uri also goes into the clip data, which is
     * what carries the grant for extras such as EXTRA_OUTPUT.
     */
    public static void grantUriAccess(Intent intent, Uri uri, boolean write) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (write) {
            flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        }
        intent.addFlags(flags);
        intent.setClipData(ClipData.newRawUri(null, uri));
    }

    private static void putMailFields(Intent intent, String to, String subject, String body) {
        if (!StringUtils.isNullOrEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
    }

    /**
     * "line 1, line 2, city, region postal code", leaving out the empty parts; null for an empty
     * address.
     */
    @Nullable
    private static String formatAddress(Address address) {
        if (address == null || address.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : new String[] { address.getAddressLine1(), address.getAddressLine2(), address.getLocality() }) {
            if (!StringUtils.isNullOrEmpty(part)) {
                parts.add(part);
            }
        }
        String regionZip = (StringUtils.emptyIfNull(address.getRegion()) + " " + StringUtils.emptyIfNull(address.getPostalCode())).trim();
        if (!regionZip.isEmpty()) {
            parts.add(regionZip);
        }
        return parts.isEmpty() ? null : StringUtils.makeString(parts, ", ");
    }

    private static boolean resolves(Context context, Intent intent) {
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }
}
