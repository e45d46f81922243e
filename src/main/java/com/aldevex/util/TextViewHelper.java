package com.aldevex.util;

import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import timber.log.Timber;

public class TextViewHelper {

    public static void linkify(TextView tv, int linkify){
        linkifyWithSubject(tv, linkify, null);
    }

    public static void linkifyWithSubject(TextView tv, int linkify, final String emailSubject){

        // Each kind is checked by its own bit, so a mask such as PHONE_NUMBERS | WEB_URLS runs
        // only those two passes.
        if((linkify & Linkify.PHONE_NUMBERS) != 0) {
            Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);
        }

        if((linkify & Linkify.EMAIL_ADDRESSES) != 0) {

            Linkify.TransformFilter transformFilter = null;
            if(!TextUtils.isEmpty(emailSubject)) {

                // Set a filter on the link to append a subject to the email
                transformFilter = new Linkify.TransformFilter() {

                    @Override
                    public String transformUrl(Matcher matcher, String s) {
                        String transformedUrl = s;

                        try{
                            transformedUrl = s + "?subject=" + URLEncoder.encode(emailSubject, "UTF-8");
                        }catch (Exception e){
                            Timber.d(e);
                        }

                        return transformedUrl;
                    }
                };
            }

            Linkify.addLinks(tv, Patterns.EMAIL_ADDRESS, "mailto:", null, transformFilter);
        }

        if((linkify & Linkify.WEB_URLS) != 0){

            // Only accept matches that are full URLs, www hosts or .com/.net/.org domains
            final Pattern pattern = Pattern.compile("(?:https?://.*)|(?:www\\.\\S+\\b)|(?:\\w+\\.(?:com|net|org)\\b)");

            Linkify.MatchFilter matchFilter = new Linkify.MatchFilter(){
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    boolean matched;

                    // if we're matching the domain of an email address, bail
                    if(start > 0 && s.charAt(start-1) == '@')
                        matched = false;
                    else {
                        Matcher matcher = pattern.matcher(s.subSequence(start, end));
                        matched = matcher.matches();
                    }

                    return matched;
                }
            };

            // add the links with a URL protocol appended (https:// if not already present)
            Linkify.addLinks(tv, Patterns.WEB_URL, "", matchFilter, new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher matcher, String url) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;
                    }

                    return url;
                }
            });
        }
    }
}
