package com.zenvilin.android.engine.view;

import android.graphics.Bitmap;

import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.base.util.WeakHandler;

/**
 * View that shows an image or preview through a renderer with a shader, rotation and flips.
 */
public interface PreviewView {

    /**
     * Reports whether the image is mirrored along its horizontal texture axis.
     */
    public boolean isFlipHorizontal();

    /**
     * Reports whether the image is mirrored along its vertical texture axis.
     */
    public boolean isFlipVertical();

    /**
     * 이미지와 렌더러를 해제한다.
     */
    public void release();

    /**
     * 렌더러에 shader 를 설정한다.
     *
     * @param filter 새로운 필터 (shader 값)
     */
    public void setShader(Shader filter);

    /**
     * 회전과 반전 정보를 설정한다.
     *
     * @param rotation {@link Rotation} 객체
     */
    public void setOrientation(Rotation rotation, boolean flipHorizontal, boolean flipVertical);


    /**
     * 이미지를 설정한다.
     *
     * @param bitmap 유지할 이미지
     */
    public void setImage(Bitmap bitmap);

    /**
     * 렌더러의 이미지를 초기화하고 보관 중인 이미지를 해제한다.
     */
    public void resetImage();

    /**
     * 이미지와 shader 를 함께 설정한다.
     *
     * @param bitmap 유지할 이미지
     * @param filter 초기 shader 값
     */
    public void setImageWithShader(Bitmap bitmap, Shader filter);

    /**
     * 렌더러의 이미지를 초기화 한다.<br/>
     *
     * @param bitmap 유지할 이미지
     * @param handler 이미지 관련 핸들러
     * @param filter 초기 shader 값
     * @param rotation
     * @param flipHorizontal
     * @param flipVertical
     */
    public void setImageWithParams(Bitmap bitmap, WeakHandler handler, Shader filter,
                                   Rotation rotation, boolean flipHorizontal, boolean flipVertical);

    /**
     * Sets the rotation without changing the flip settings.
     */
    public void setRotation(Rotation rotation);

    /** 현재 shader 반환 */
    public Shader getShader();

    /** 렌더링 된 이미지 높이 */
    public int getFinalHeight();

    /** 렌더링된 이미지 너비 */
    public int getFinalWidth();

    /**
     * Height of the view itself, not of the rendered image.
     */
    public int getHeight();

    /**
     * Width of the view itself, not of the rendered image.
     */
    public int getWidth();

    /** 회전 값 */
    public Rotation getIRotation();

    /**
     * Asks for the image to be drawn again, after a change of image, shader or parameters.
     */
    public void requestRender();
}
