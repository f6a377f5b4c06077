/*
 * Scans the regular codec list once, in the constructor, and keeps nothing else. For each encoder
 * that lists Projection.VIDEO_MIME_TYPE it raises the width and height maxima. The getters then
 * just return those two numbers.
 */
package uk.org.cysavo.recorder.service;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Range;

/**
 * The largest frame that the device's AVC encoder takes; 0 when there is none, which turns
 * clamping off.
 */
public class VideoEncoderCaps
{
    private int mMaxWidth;
    private int mMaxHeight;

    public VideoEncoderCaps()
    {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
        {
            if (!info.isEncoder())
            {
                continue;
            }
            for (String type : info.getSupportedTypes())
            {
                // Type names are compared ignoring case.
                if (type.equalsIgnoreCase(Projection.VIDEO_MIME_TYPE))
                {
                    MediaCodecInfo.VideoCapabilities caps =
                        info.getCapabilitiesForType(type).getVideoCapabilities();
                    // Capabilities for this type that carry no video part are skipped.
                    if (caps != null)
                    {
                        Range<Integer> widths = caps.getSupportedWidths();
                        Range<Integer> heights = caps.getSupportedHeights();
                        // Width and height are maximised separately, so the two values may come
                        // from different encoders.
                        mMaxWidth = Math.max(mMaxWidth, widths.getUpper());
                        mMaxHeight = Math.max(mMaxHeight, heights.getUpper());
                    }
                }
            }
        }
    }

    public int getMaxWidth()
    {
        return mMaxWidth;
    }

    public int getMaxHeight()
    {
        return mMaxHeight;
    }
}
