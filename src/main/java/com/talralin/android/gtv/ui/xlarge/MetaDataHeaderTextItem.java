/*
 * A TextView used as a line of header text, built from a string and optionally a text size. The
 * four string fields are only stored and returned by their accessors; nothing here shows them.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MetaDataHeaderTextItem extends TextView
{
    private String mContent;
    private String mHeader;
    private String mSeason;
    private String mEpisode;

    public MetaDataHeaderTextItem(Context context, String text)
    {
        super(context);
        setText(text);
    }

    public MetaDataHeaderTextItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The int size goes through setTextSize(float), which TextView reads as scaled pixels.
     */
    public MetaDataHeaderTextItem(Context context, String text, int textSize)
    {
        super(context);
        setText(text);
        setTextSize(textSize);
    }

    /**
     * Both overrides only pass through to TextView.
     */
    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        super.setText(text, type);
    }

    public String getmContent()
    {
        return mContent;
    }

    public void setmContent(String mContent)
    {
        this.mContent = mContent;
    }

    public String getmHeader()
    {
        return mHeader;
    }

    public void setmHeader(String mHeader)
    {
        this.mHeader = mHeader;
    }

    String getmSeason()
    {
        return mSeason;
    }

    void setmSeason(String mSeason)
    {
        this.mSeason = mSeason;
    }

    String getmEpisode()
    {
        return mEpisode;
    }

    void setmEpisode(String mEpisode)
    {
        this.mEpisode = mEpisode;
    }

}
