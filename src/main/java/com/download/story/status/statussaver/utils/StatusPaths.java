/*
 * Holds the preference keys and the storage paths used across the app for each supported messenger
 * variant and clone app. The paths are relative and get appended to the external storage root.
 * whatsAppStatusPath, gbWhatsAppStatusPath, whatsAppBusinessStatusPath and statusSaverPath end
 * with a slash, while the two parallel paths do not. A file name can therefore be appended
 * directly only to the former, and saveStatusToGallery relies on this for statusSaverPath.
 */
package com.download.story.status.statussaver.utils;

public class StatusPaths {
    public static final String showNoticeVideoKey = "show_notice_video";
    public static final String showNoticeImageKey = "show_notice_image";
    public static final String latestFileKey = "latestFile";

    public static final String whatsAppStatusPath = "/WhatsApp/Media/.Statuses/";

    public static final String gbShowNoticeVideoKey = "gb_show_notice_video";
    public static final String gbShowNoticeImageKey = "gb_show_notice_image";
    public static final String gbWhatsAppStatusPath = "/GBWhatsApp/Media/.Statuses/";
    public static final String gbLatestFileKey = "gbLatestFile";

    public static final String businessShowNoticeVideoKey = "business_show_notice_video";
    public static final String businessShowNoticeImageKey = "business_show_notice_image";
    public static final String whatsAppBusinessStatusPath = "/WhatsApp Business/Media/.Statuses/";
    /**
     * AppUtils also uses this key as the name of the preferences file that stores it.
     */
    public static final String businessLatestFileKey = "businessLatestFile";

    public static final String psShowNoticeVideoKey = "ps_show_notice_video";
    public static final String psShowNoticeImageKey = "ps_show_notice_image";
    public static final String statusSaverPath = "/Status Saver/";
    public static final String psLatestFileKey = "psLatestFile";

    public static final String psLiteShowNoticeVideoKey = "psLite_show_notice_video";
    public static final String psLiteShowNoticeImageKey = "psLite_show_notice_image";
    public static final String parallelLiteStatusPath = "/parallel_lite/0/WhatsApp/Media/.Statuses";
    public static final String psLiteLatestFileKey = "psLiteLatestFile";

    public static final String dabKey = "dab";

    public static final String parallelIntlStatusPath = "/parallel_intl/0/WhatsApp/Media/.Statuses";
}
