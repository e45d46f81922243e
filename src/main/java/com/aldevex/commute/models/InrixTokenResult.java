/*
 * Response model built on BaseResponse that carries an auth token string and a long expiry value,
 * exposed through plain getters and setters.
 */
package com.aldevex.commute.models;

import com.aldevex.models.BaseResponse;

public class InrixTokenResult extends BaseResponse
{
    private String mAuthToken;
    private long mExpiry;

    public String getAuthToken()
    {
        return mAuthToken;
    }

    public long getExpiry()
    {
        return mExpiry;
    }

    public void setAuthToken(String mAuthToken)
    {
        this.mAuthToken = mAuthToken;
    }

    public void setExpiry(long mExpiry)
    {
        this.mExpiry = mExpiry;
    }
}
