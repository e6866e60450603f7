/*
 * Mutable holder that pairs a bitmap with a float rectangle and an integer counter; each setter
 * stores the given reference as is, with no checks.
 */
package com.km.sunnymoonfaces;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class UserFace {

    private Bitmap face ;
    private RectF rect ;
    private int faceno ;

    public Bitmap getFace() {
        return face;
    }

    public void setFace(Bitmap face) {
        this.face = face;
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public int getFaceno() {
        return faceno;
    }

    public void setFaceno(int faceno) {
        this.faceno = faceno;
    }


}
