/*
 * A full-screen DialogFragment where the user writes a question or suggestion, picks its type and
 * attaches up to three images. onCreateView inflates the layout and onInitLayout wires the views,
 * sets the starting states and plays the enter animations. A TextWatcher enables or disables the
 * send button as the body changes. Tapping an attachment opens ActivityAlbum for a result, and
 * onActivityResult stores the picked image in one of three slots, after a 5 MB total check. The
 * slots are mArrAtachFile[0..2], which match views 1..3 through the 1-based mLastImageView.
 * Cancel, back and send all close through the exit animation, and onDestroyView releases the views
 * and caches.
 */
package com.zenvilin.album.camera.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.ui.RippleRelativeLayout;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;

/**
 * 메일 전송을 위한 커스텀 다이얼로그
 *
 */
public class CustomSendMailDialog extends DialogFragment implements RippleClickListener, View.OnClickListener {

    /**
     * 전송할 메일 타입 1. 문의
     */
    public static final int SEND_MAIL_TYPE_QUESTION = 1;
    /**
     * 전송할 메일 타입 2. 건의
     */
    public static final int SEND_MAIL_TYPE_SUGGEST = 2;

    /**
     * 첨부 파일 선택 이미지 요청 코드
     */
    public static final int CODE_REQUEST_FILE = 9102;
    /**
     * 메일 전송 타입
     */
    private int mSendMailType = SEND_MAIL_TYPE_QUESTION;
    /**
     * 다이얼로그의 루트
     */
    private RelativeLayout ly_dialog_root = null;
    /**
     * 다이얼로그
     */
    private RelativeLayout ly_dialog = null;
    /**
     * 입력창을 숨기기 위한 처리
     */
    private InputMethodManager mImm;
    /**
     * 뷰가 감지자 / 액티비티 닫힐때 지워주기 위해
     */
    private View ly_root;
    /**
     * 전송 타입 1 / 문의
     */
    private RippleRelativeLayout btn_send_mail_type1;
    /**
     * 전송 타입 2 / 건의
     */
    private RippleRelativeLayout btn_send_mail_type2;
    /**
     * 전송 타입 1 / 문의
     */
    private TextView tv_send_mail_type1;
    /**
     * 전송 타입 2 / 건의
     */
    private TextView tv_send_mail_type2;
    /**
     * 이미지 첨부 1
     */
    private ImageView iv_attach_1;
    /**
     * 이미지 첨부 2
     */
    private ImageView iv_attach_2;
    /**
     * 이미지 첨부 3
     */
    private ImageView iv_attach_3;
    /**
     * 첨부 이미지  파일 이름 1
     */
    private TextView tv_attach_1;
    /**
     * 첨부 이미지 파일 이름 2
     */
    private TextView tv_attach_2;
    /**
     * 첨부 이미지 파일 이름 3
     */
    private TextView tv_attach_3;
    /**
     * 첨부 이미지 1 / close
     */
    private ImageView iv_attach_close_1;
    /**
     * 첨부 이미지 2 / close
     */
    private ImageView iv_attach_close_2;
    /**
     * 첨부 이미지 3 / close
     */
    private ImageView iv_attach_close_3;
    /**
     * 이메일 전송 내용 제목
     */
    private TextView tv_send_mail_content_title;
    /**
     * 이메일 전송 내용 첨부 파일 힌트창
     */
    private TextView tv_send_mail_attach_hint;
    /**
     * 이메일 전송 내용 첨부 파일 List
     */
    private LinearLayout ly_send_mail_attach_file_preview;
    /**
     * 이메일 전송 내용
     */
    private TextView tv_send_mail_content;
    /**
     * 다이얼로그 긍정 버튼
     */
    private RippleRelativeLayout btn_posi;
    /**
     * 다이얼로그 긍정 버튼 타이틀
     */
    private TextView tv_dialog_posi;
    /**
     * 액티브 상태일때 백그라운드 drawable
     */
    private Drawable mActiveBackground;
    /**
     * 디세이블 상태일때 백그라운드 drawable
     */
    private Drawable mDisableBackground;
    /**
     * 이메일 전송 버튼 상태
     */
    private boolean mIsActive = true;
    /**
     * 이메일 전송 내용 disable 상태의 content 내용
     */
    private Spanned mStrContentDisable = null;
    /**
     * 이메일 전송 내용 active 상태의 content 내용
     */
    private String mStrContentActive = null;
    /**
     * 최근 이미지 첨부를 한 버튼
     */
    private int mLastImageView = -1;

    /**
     * 이미지 첨부 리스트
     */
    private Uri[] mArrAtachFile;

    /**
     * 이메일 내용을 입력하면 발송버튼 활성화를 위한 처리
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Only afterTextChanged acts. An empty body disables sending and any non-empty text, even
        // a single space, enables it. activeMailSend returns early when the state is unchanged, so
        // running this on every keystroke only touches the views when the body goes from empty to
        // non-empty or back.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                activeMailSend(false);
            } else {
                activeMailSend(true);
            }
        }
    };

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate the
     * fragment, so nothing is passed in here.
     */
    public CustomSendMailDialog() {
    }

    /**
     * 이메일 발송 버튼 상태처리 메서드
     *
     * @param isActive 버튼 활성화 상태
     */
    private void activeMailSend(boolean isActive) {
        // mIsActive starts as true. Because of that, the first activeMailSend(false) call in
        // onInitLayout is not skipped and does apply the disabled look.
        if (mIsActive == isActive) {
            return;
        }

        if (isActive) {
            btn_posi.setEnabled(true);
            tv_dialog_posi.setAlpha(1);
            // The title alternates between the plain title string and the Spanned title with the
            // colored hint appended (both built in onInitLayout). The body text is top-aligned
            // while typing and vertically centered while empty.
            tv_send_mail_content_title.setText(mStrContentActive);
            tv_send_mail_content.setGravity(Gravity.LEFT | Gravity.TOP);
        } else {
            btn_posi.setEnabled(false);
            tv_dialog_posi.setAlpha(0.4f);
            tv_send_mail_content_title.setText(mStrContentDisable);
            tv_send_mail_content.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        mIsActive = isActive;
    }

    /**
     * 이메일을 작성하고 있을 때 다이얼로그를 종료하는 경우, 이메일 전송 버튼이 활성화 상태일 때 작성중인 메일을 삭제하겠다는 확인 알럿을 노출하고 싶을때
     *
     * @param confirm 확인 알럿 노출 여부, 이메일 전송 버튼이 활성화 상태일 때만 알럿창을 노출
     */
    private void dismissEvent(boolean confirm) {
        // The discard alert appears only when the body has text (mIsActive). For example, cancel
        // with an empty body closes at once. With text, NaturalDialog asks first: positive closes
        // both dialogs, and negative closes only the alert and keeps the draft.
        if (confirm && mIsActive) {
            new NaturalDialog(getContext(), getString(R.string.send_mail_discard_title), getString(R.string.send_mail_discard_message), new BaseAlertDialog.DialogResultListener() {
                @Override
                public void onResultPositive(BaseAlertDialog dialog) {
                    dialog.dismiss();
                    // The alert is dismissed first, then this fragment runs its own exit
                    // animation.
                    doDismiss();
                }

                @Override
                public void onResultNegative(BaseAlertDialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            doDismiss();
        }
    }

    /**
     * 이미지 첨부를 위한 갤러리 호출 메서드
     *
     * @param which 클릭한 이미지만 들어감, -1 인경우 '+' 아이콘 사진 추가를 클릭한 경우임
     */
    private void doAttach(int which) {
        // Values 1 to 3 name the slot to replace. Any other value, such as -1 from a tap on the
        // attachment area, clears mLastImageView so that onActivityResult chooses the first empty
        // slot. The field must be set before the album starts because the result arrives later and
        // reads it.
        if (which >= 1 && which <= 3) {
            mLastImageView = which;
        } else {
            mLastImageView = -1;
        }
        Intent intent = new Intent(getContext(), ActivityAlbum.class);
        // The extra asks ActivityAlbum to return a picked image instead of browsing.
        intent.putExtra("isImageGetIntent", true);
        startActivityForResult(intent, CODE_REQUEST_FILE);
    }

    /**
     * 다이얼로그 닫을 때 애니메이션 처리
     */
    private void doDismiss() {
        // The two exit animations run together. The fragment is dismissed only when the root's
        // mail_root_out animation ends, and the qualified super reaches DialogFragment.dismiss
        // from inside the anonymous listener.
        if (ly_dialog_root != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.mail_root_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    CustomSendMailDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ly_dialog_root.startAnimation(anim);
        }
        if (ly_dialog != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ly_dialog != null) {
                        // Once its fade ends, the inner panel stays invisible until the root
                        // animation finishes and dismisses the fragment.
                        ly_dialog.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ly_dialog.startAnimation(anim);
        }
    }

    /**
     * 액티비티 종료 시 리소스를 해제
     */
    private void finishAct() {

        // finishAct runs from onDestroyView and drops references to the input manager, drawables
        // and Spanned title so they can be collected with the view.
        if (mImm != null) {
            mImm = null;
        }

        if (mActiveBackground != null) {
            mActiveBackground = null;
        }

        if (mDisableBackground != null) {
            mDisableBackground = null;
        }

        // Each preview ImageView is handed to ViewRecycler before the root view is recycled below.
        ViewRecycler.recycleImageView(iv_attach_1);
        ViewRecycler.recycleImageView(iv_attach_2);
        ViewRecycler.recycleImageView(iv_attach_3);

        if (mStrContentDisable != null) {
            mStrContentDisable = null;
        }

        if (tv_send_mail_content != null) {
            // The watcher is removed before both references are nulled. This stops
            // afterTextChanged from calling activeMailSend on views that are being released.
            tv_send_mail_content.removeTextChangedListener(mTextWatcher);
            mTextWatcher = null;
            tv_send_mail_content = null;
        }

        ViewRecycler.recycleView(ly_root);

        // Glide's clearMemory must run on the main thread, so it is posted to a Handler.
        // clearDiskCache must run off the main thread, so it gets its own Thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                GlideApp.get(getContext()).clearMemory();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                GlideApp.get(getContext()).clearDiskCache();
            }
        }).start();

        // Clears every attachment slot so no picked Uri outlives the view.
        for (int i = 0; i < mArrAtachFile.length; i++) {
            mArrAtachFile[i] = null;
        }

        Runtime.getRuntime().gc();
    }

    /**
     * URI 미디어 이미지를 이미지뷰에 로드하는 메서드
     *
     * @param imageView          이미지를 넣을 이미지뷰
     * @param imageUri           이미지 Uri
     * @param imgViewCloseButton 이미지 첨부 성공하면 노출 시켜줄 '닫기' 아이콘
     * @param tvAttachFileName   이미지 첨부 성공하면 노출 시켜줄 '파일 이름' 텍스트뷰
     */
    private void intoImage(ImageView imageView, Uri imageUri, ImageView imgViewCloseButton, TextView tvAttachFileName) {
        // Glide loads the image with a circle crop and a transparent placeholder. The close icon
        // is shown and the file-name label hidden even when imageUri is null, because those two
        // steps are not guarded by the first check.
        if (imageUri != null && imageView != null) {
            GlideApp.with(getContext()).applyDefaultRequestOptions(RequestOptions.circleCropTransform())
                    .load(imageUri).apply(new RequestOptions().placeholder(R.drawable.transparent).circleCrop()).into(imageView);
        }

        if (imgViewCloseButton != null) {
            imgViewCloseButton.setVisibility(View.VISIBLE);
        }

        if (tvAttachFileName != null) {
            tvAttachFileName.setVisibility(View.GONE);
        }
    }

    /**
     * 이미지 뷰에 지정된 이미지를 제거하는 메서드
     *
     * @param imageView          이미지를 넣을 이미지뷰
     * @param imgViewCloseButton 이미지 첨부 성공하면 노출 시켜사의 '닫기' 아이콘
     * @param tvAttachFileName   이미지 첨부 성공하면 노출 시켜사의 '파일 이름' 텍스트뷰
     */
    private void removeImage(ImageView imageView, ImageView imgViewCloseButton, TextView tvAttachFileName) {
        if (imageView != null) {
            // Clearing the drawable empties the circle preview. The close icon is hidden again and
            // the file-name placeholder label returns.
            imageView.setImageDrawable(null);
        }

        if (imgViewCloseButton != null) {
            imgViewCloseButton.setVisibility(View.GONE);
        }

        if (tvAttachFileName != null) {
            tvAttachFileName.setVisibility(View.VISIBLE);
        }
        // Passing null makes toggleAttachFile recount the slots. The caller must null the slot
        // before this call, as onClick does, or the removed image would still count. Removing the
        // last image hides the preview row and shows the hint again.
        toggleAttachFile(null);
    }

    /**
     * 이미지 첨부 영역의 높이를 정사각형으로 조절하기 위한 메서드
     *
     * @param view 이미지뷰
     */
    private void setViewHeight(final View view) {
        // Before the first layout the view's width is usually 0, so the square height is set from
        // a global-layout callback instead of right away.
        if (view == null) {
            return;
        }
        // 레이아웃이 시작한 후 자신의 width를 구했을 때(보통 0이다.). Layout의
        // StateListener를 등록한다.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout 레지스트리 해지
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself after the first call, so the height is
                            // set once. Below Jelly Bean it stays registered and runs again on
                            // every layout pass.
                            view.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }

                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        // Copying the measured width into the height makes each preview square.
                        // For example, a 96 px wide slot becomes 96 px tall.
                        lp.height = view.getWidth();
                        view.requestLayout();

                        // The preview row is collapsed only after the first slot has been
                        // measured. A view set to GONE is not laid out and would report a width of
                        // 0. This hides the row and shows the hint until an image is attached.
                        if (view == iv_attach_1) {
                            toggleAttachFile(false);
                        }
                    }
                });
    }

    /**
     * 이메일 첨부 영역을 VISIBLE/GONE 설적하기 위한 메서드
     */
    private void toggleAttachFile(@Nullable Boolean isVisible) {
        // null means derive the state from the slots: visible when any slot holds a Uri. For
        // example, slots {null, uri, null} give true, so the hint is GONE and the preview row is
        // VISIBLE.
        if (isVisible == null) {
            Boolean isAtached = false;
            for (int i = 0; i < mArrAtachFile.length; i++) {
                if (mArrAtachFile[i] != null) {
                    isAtached = true;
                    break;
                }
            }
            isVisible = isAtached;
        }

        // The hint and the preview row are always set to opposite visibilities.
        if (tv_send_mail_attach_hint != null) {
            tv_send_mail_attach_hint.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
        if (ly_send_mail_attach_file_preview != null) {
            ly_send_mail_attach_file_preview.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 메일 전송 타입 버튼 셋 중 현재 선택된 타입과 선택되지 않은 타입을 처리하기 위한 메서드
     *
     * @param btn_active    활성화 상태 버튼 /
     * @param tv_active     활성화 상태 텍스트뷰
     * @param btn_disabled  비활성화 상태 버튼
     * @param tv_disabled   비활성화 상태 텍스트뷰
     */
    private void toggleButtons(RippleRelativeLayout btn_active, TextView tv_active, RippleRelativeLayout btn_disabled, TextView tv_disabled) {
        // setBackground exists from API 16, so older versions use setBackgroundDrawable. The same
        // two Drawable instances are swapped between the type buttons on each toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn_active.setBackground(mActiveBackground);
        } else {
            btn_active.setBackgroundDrawable(mActiveBackground);
        }
        tv_active.setTextColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn_disabled.setBackground(mDisableBackground);
        } else {
            btn_disabled.setBackgroundDrawable(mDisableBackground);
        }
        // The unselected type's label is drawn in a fixed grey, and the selected one in white.
        tv_disabled.setTextColor(0xFFB6B6B6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful album result is handled. On cancel nothing changes, and mLastImageView
        // keeps the slot chosen by doAttach.
        if (requestCode == CODE_REQUEST_FILE && resultCode == android.app.Activity.RESULT_OK) {
            Uri currentImageUri = data.getData();
            Cursor cursor = null;

            File file;
            Uri imageUri;
            try {
                //Uri -> Cursor -> File -> Uri + size
                cursor = getContext().getContentResolver().query(currentImageUri, null, null, null, null);
                cursor.moveToNext();
                file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                imageUri = Uri.fromFile(file);
                cursor.close();
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // -1 means "first free slot". For example, slots {uri, null, null} give mLastImageView
            // = 2. When all three slots are filled, the loop leaves it at -1 and the pick is
            // discarded.
            if (mLastImageView == -1) {
                for (int i = 0; i < mArrAtachFile.length; i++) {
                    if (mArrAtachFile[i] != null) {
                        continue;
                    } else {
                        mLastImageView = i + 1;
                        break;
                    }
                }
                if (mLastImageView == -1) {
                    return;
                }
            }

            //첨부 데이터 사이즈 계산
            File tempFile;
            // Adds up the bytes of the attachments that would exist after this pick. The target
            // slot counts the new file in place of its old one, and the other slots are read back
            // from their stored paths. Example: slot 1 holds 2 MB and a 3.5 MB image goes into
            // slot 2, giving 5.5 MB. Replacing slot 1 itself with the same image counts only 3.5
            // MB.
            long totalSize = 0;
            for (int i = 0; i < mArrAtachFile.length; i++) {
                if (mLastImageView - 1 == i) {
                    tempFile = file;
                } else {
                    if (mArrAtachFile[i] != null) {
                        tempFile = new File(mArrAtachFile[i].getPath());
                    } else {
                        tempFile = null;
                    }
                }
                if (tempFile != null) {
                    //real size is file length
                    totalSize += tempFile.length();
                }
            }

            // Dividing by 1024 twice converts bytes to MiB. For example, 5,767,168 bytes / 1024 /
            // 1024 = 5.5.
            float totalMB = totalSize / 1024f / 1024f;
            Logger.d("DEV", " ** totalSize : " + totalSize + " / is " + totalMB + "MB");


            // The limit is strictly greater than 5, so exactly 5 MiB is accepted. An oversized
            // pick is dropped with no message, and the slot keeps its previous image.
            if (totalMB > 5) {
                return;
            }

            // mLastImageView is always 1 to 3 here, because -1 either resolved to a free slot or
            // returned above.
            switch (mLastImageView) {
                case 1:
                    intoImage(iv_attach_1, imageUri, iv_attach_close_1, tv_attach_1);
                    break;
                case 2:
                    intoImage(iv_attach_2, imageUri, iv_attach_close_2, tv_attach_2);
                    break;
                case 3:
                    intoImage(iv_attach_3, imageUri, iv_attach_close_3, tv_attach_3);
                    break;
                default:
                    break;
            }

            // The Uri is stored only after the view starts loading, and true is passed directly
            // because a slot has just been filled.
            mArrAtachFile[mLastImageView - 1] = imageUri;
            toggleAttachFile(true);

            Logger.d("DEV", "uri : " + imageUri + " / " + imageUri.toString() + " / size : " + file.length() + "Byte");
        }
    }

    @Override
    public void onClick(View view) {
        // Ripple buttons arrive here through onClickRipple and plain views through
        // setOnClickListener, so both share one dispatch by view id.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_negi:
                // Cancel goes through the discard check, so a non-empty draft asks before closing.
                dismissEvent(true);
                break;
            case R.id.btn_send_mail_type1:
                // The chosen type is stored as 1 or 2, matching the SEND_MAIL_TYPE constants, and
                // the button styles swap to match.
                mSendMailType = 1;
                toggleButtons(btn_send_mail_type1, tv_send_mail_type1, btn_send_mail_type2, tv_send_mail_type2);
                break;
            case R.id.btn_send_mail_type2:
                mSendMailType = 2;
                toggleButtons(btn_send_mail_type2, tv_send_mail_type2, btn_send_mail_type1, tv_send_mail_type1);
                break;
            case R.id.iv_attach_1:
                doAttach(1);
                break;
            case R.id.iv_attach_2:
                doAttach(2);
                break;
            case R.id.iv_attach_3:
                doAttach(3);
                break;
            case R.id.ly_content_attatch:
                // A tap on the attachment area passes -1 so the picked image fills the first empty
                // slot.
                doAttach(-1);
                break;
            case R.id.iv_attach_close_1:
                // Each close icon nulls its slot before removeImage, which recounts the slots to
                // decide whether the preview row stays visible.
                mArrAtachFile[0] = null;
                removeImage(iv_attach_1, iv_attach_close_1, tv_attach_1);
                break;
            case R.id.iv_attach_close_2:
                mArrAtachFile[1] = null;
                removeImage(iv_attach_2, iv_attach_close_2, tv_attach_2);
                break;
            case R.id.iv_attach_close_3:
                mArrAtachFile[2] = null;
                removeImage(iv_attach_3, iv_attach_close_3, tv_attach_3);
                break;
            case R.id.btn_posi:

                String versionName;
                try {
                    versionName = getContext().getPackageManager()
                            .getPackageInfo(getContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the exception text takes the place of the
                    // version name so the summary is still built.
                    versionName = "versionNameException : " + e.toString();
                    e.printStackTrace();
                }
                // Builds a summary of the type, body, the three attachment Uris (null when empty),
                // device model, app version, brand and SDK level. It is shown as a long Toast.
                final String mToastMsg = new StringBuilder()
                        .append("Type : ")
                        .append(mSendMailType)
                        .append("(")
                        .append(mSendMailType == SEND_MAIL_TYPE_QUESTION ? "SEND_MAIL_TYPE_QUESTION" : "SEND_MAIL_TYPE_SUGGEST")

                        .append(")")
                        .append("\n")
                        .append("Content : ")
                        .append(tv_send_mail_content.getEditableText().toString())
                        .append("\n")
                        .append("Attach1 : ")
                        .append(mArrAtachFile[0])
                        .append("\n")
                        .append("Attach2 : ")
                        .append(mArrAtachFile[1])
                        .append("\n")
                        .append("Attach3 : ")
                        .append(mArrAtachFile[2])
                        .append("\n[")
                        .append(Build.MODEL).append(" / ")
                        .append(versionName)
                        .append(Build.BRAND)
                        .append(" / ")
                        .append(Build.VERSION.SDK_INT)
                        .append(" / ")
                        .append("Android] ")
                        .append("\n")
                        .toString();
                Toast.makeText(getContext(), mToastMsg, Toast.LENGTH_LONG).show();
                // false skips the discard alert even though the body has text, so sending closes
                // straight into the exit animation.
                dismissEvent(false);
                break;
            case R.id.ly_send_mail_root:
                // A tap on the dimmed root background hides the soft keyboard using the body
                // field's window token.
                if (mImm != null && tv_send_mail_content != null) {
                    mImm.hideSoftInputFromWindow(tv_send_mail_content.getWindowToken(), 0);
                }
                break;
        }
    }

    @Override
    public void onClickRipple(View view) {
        // Forwards ripple clicks so every button is handled by the single switch in onClick.
        onClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SendMailDialog style is applied in onCreate, before onCreateDialog reads it through
        // getTheme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SendMailDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key is routed to dismissEvent(true), so it gets the same discard check and exit
        // animation as the cancel button instead of closing at once.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                Logger.log("onBackKeyPressed");
                dismissEvent(true);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        // onInitLayout runs before the return so every field is set before the view is shown.
        ly_root = inflater.inflate(R.layout.dialog_send_mail, container, false);
        onInitLayout(ly_root);

        return ly_root;
    }

    @Override
    public void onDestroyView() {
        Logger.d("DEV", "onDestroyView");
        // Resources are released before super so the views are still reachable while they are
        // recycled.
        finishAct();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.d("DEV", "onDetach");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * 레이아웃 초기화 및 필요한 변수와 데이터를 초기화하는 메서드
     *
     * @param view 현재 뷰
     */
    protected void onInitLayout(View view) {
        // onInitLayout must run before any handler in this class. mArrAtachFile, the title strings
        // and the button fields it sets are read by toggleAttachFile, activeMailSend and onClick.
        ly_dialog_root = view.findViewById(R.id.ly_send_mail_root);
        ly_dialog = ly_dialog_root.findViewById(R.id.ly_dialog_root);

        //SoftInput Keyboard
        mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        //데이터 초기화
        mStrContentActive = getString(R.string.send_mail_content_title);
        // The disabled title is the active title followed by the hint in teal, converted to a
        // Spanned by HtmlHelper.
        mStrContentDisable = HtmlHelper.toSpanned(mStrContentActive + "<font color='#77cdc9'> " + getString(R.string.send_mail_content_hint) + "</font>");
        // There are three slots, where index = preview number - 1. A null entry means the slot is
        // empty.
        mArrAtachFile = new Uri[3];
        //레이아웃 초기화
        ly_dialog_root.setOnClickListener(this);

        RelativeLayout rl_content = ly_dialog.findViewById(R.id.ly_content);

        TextView tv_content_title = rl_content.findViewById(R.id.tv_content_title);

        //메일 타입 설정 버튼
        RelativeLayout rl_content_header = rl_content.findViewById(R.id.ly_content_header);
        TextView tv_content_header_msg = rl_content_header.findViewById(R.id.tv_content_header_msg);

        btn_send_mail_type1 = rl_content_header.findViewById(R.id.btn_send_mail_type1);
        btn_send_mail_type1.setOnClickRippleListener(this);
        tv_send_mail_type1 = btn_send_mail_type1.findViewById(R.id.tv_send_mail_type1);
        btn_send_mail_type2 = rl_content_header.findViewById(R.id.btn_send_mail_type2);
        btn_send_mail_type2.setOnClickRippleListener(this);
        tv_send_mail_type2 = btn_send_mail_type2.findViewById(R.id.tv_send_mail_type2);

        RelativeLayout rl_content_body = rl_content.findViewById(R.id.ly_content_body);
        tv_send_mail_content_title = rl_content_body.findViewById(R.id.tv_send_mail_content_title);
        tv_send_mail_content = rl_content_body.findViewById(R.id.tv_send_mail_content);
        // The watcher is attached here and removed again in finishAct.
        tv_send_mail_content.addTextChangedListener(mTextWatcher);

        RelativeLayout rl_content_attachment = rl_content.findViewById(R.id.ly_content_attatch);
        RelativeLayout rl_content_attachment_body = rl_content_attachment.findViewById(R.id.ly_content_attatch_body);

        TextView tv_content_attachment = rl_content_attachment_body.findViewById(R.id.tv_content_attatch);
        tv_send_mail_attach_hint = rl_content_attachment_body.findViewById(R.id.tv_send_mail_attach_hint);
        //이메일 전송 / 취소 버튼
        RelativeLayout rl_content_button = ly_dialog.findViewById(R.id.ly_button_root);

        RippleRelativeLayout btn_negi = rl_content_button.findViewById(R.id.btn_negi);
        btn_negi.setOnClickRippleListener(this);
        TextView tv_dialog_negi = btn_negi.findViewById(R.id.tv_dialog_negi);


        btn_posi = rl_content_button.findViewById(R.id.btn_posi);
        btn_posi.setOnClickRippleListener(this);
        tv_dialog_posi = btn_posi.findViewById(R.id.tv_dialog_posi);

        // Both backgrounds are loaded once and then only swapped by toggleButtons.
        mActiveBackground = getContext().getResources().getDrawable(R.drawable.send_mail_button_active);
        mDisableBackground = getContext().getResources().getDrawable(R.drawable.send_mail_button_disabled);

        // These calls come after btn_posi, tv_dialog_posi, the title and the drawables are looked
        // up, because they use them. The dialog starts with sending disabled and type 1 selected.
        activeMailSend(false);
        toggleButtons(btn_send_mail_type1, tv_send_mail_type1, btn_send_mail_type2, tv_send_mail_type2);

        // The attachment area itself is clickable and maps to doAttach(-1) in onClick.
        rl_content_attachment.setOnClickListener(this);
        ly_send_mail_attach_file_preview = rl_content_attachment_body.findViewById(R.id.ly_send_mail_attach_file_preview);
        iv_attach_1 = ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_1);
        iv_attach_2 = ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_2);
        iv_attach_3 = ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_3);
        iv_attach_1.setOnClickListener(this);
        iv_attach_2.setOnClickListener(this);
        iv_attach_3.setOnClickListener(this);

        tv_attach_1 = ly_send_mail_attach_file_preview.findViewById(R.id.tv_attach_1);
        tv_attach_2 = ly_send_mail_attach_file_preview.findViewById(R.id.tv_attach_2);
        tv_attach_3 = ly_send_mail_attach_file_preview.findViewById(R.id.tv_attach_3);
        iv_attach_close_1 = ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_close_1);
        iv_attach_close_2 = ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_close_2);
        iv_attach_close_3 = ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_close_3);
        iv_attach_close_1.setOnClickListener(this);
        iv_attach_close_2.setOnClickListener(this);
        iv_attach_close_3.setOnClickListener(this);

        // The close icons are drawn at 80% of their layout size.
        iv_attach_close_1.setScaleX(0.8f);
        iv_attach_close_1.setScaleY(0.8f);
        iv_attach_close_2.setScaleX(0.8f);
        iv_attach_close_2.setScaleY(0.8f);
        iv_attach_close_3.setScaleX(0.8f);
        iv_attach_close_3.setScaleY(0.8f);

        DisplayHelper displayHelper = LayoutHelper.getInstance2(getContext());

        //Scaling
        if (displayHelper.isScaled()) {
            int margin;
            int marginBottom;
            int padding;

            //ly_dialog
            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_window_margin);
            marginBottom = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_window_bottom);
            RelativeLayout.LayoutParams rlWindowLp = (RelativeLayout.LayoutParams) ly_dialog.getLayoutParams();
            rlWindowLp.bottomMargin = marginBottom;
            rlWindowLp.leftMargin = margin;
            rlWindowLp.rightMargin = margin;
            ly_dialog.setLayoutParams(rlWindowLp);

            //ly_content
            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_margin);
            // The left, top and right padding come from the content margin dimen, and the bottom
            // uses rl_content.getBottom().
            rl_content.setPadding(margin, margin, margin, rl_content.getBottom());

            RelativeLayout.LayoutParams rlContentLp = (RelativeLayout.LayoutParams) tv_content_title.getLayoutParams();
            rlContentLp.bottomMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_title_bottom);
            tv_content_title.setLayoutParams(rlContentLp);
            displayHelper.setTextSizeFromDimen(tv_content_title, R.dimen.send_mail_title_text_size);

            //ly_content_header
            RelativeLayout.LayoutParams rlHeaderLp = (RelativeLayout.LayoutParams) tv_content_header_msg.getLayoutParams();
            rlHeaderLp.leftMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_left);
            rlHeaderLp.topMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_top);
            tv_content_header_msg.setLayoutParams(rlHeaderLp);
            displayHelper.setTextSizeFromDimen(tv_content_header_msg, R.dimen.send_mail_content_text_size);

            padding = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_type_padding);
            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_type_margin);
            // Only the side paddings change, and the existing top and bottom paddings are kept.
            btn_send_mail_type1.setPadding(padding, btn_send_mail_type1.getPaddingTop(), padding, btn_send_mail_type1.getPaddingBottom());
            rlContentLp = (RelativeLayout.LayoutParams) btn_send_mail_type1.getLayoutParams();
            rlContentLp.bottomMargin = margin;
            rlContentLp.rightMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_type_right);
            rlContentLp.topMargin = margin;
            btn_send_mail_type1.setLayoutParams(rlContentLp);

            btn_send_mail_type2.setPadding(padding, btn_send_mail_type2.getPaddingTop(), padding, btn_send_mail_type2.getPaddingBottom());
            rlContentLp = (RelativeLayout.LayoutParams) btn_send_mail_type2.getLayoutParams();
            rlContentLp.bottomMargin = margin;
            rlContentLp.topMargin = margin;
            btn_send_mail_type2.setLayoutParams(rlContentLp);


            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_type_text_margin);
            tv_send_mail_type1.setPadding(tv_send_mail_type1.getPaddingLeft(), margin, tv_send_mail_type1.getPaddingRight(), margin);
            tv_send_mail_type2.setPadding(tv_send_mail_type2.getPaddingLeft(), margin, tv_send_mail_type2.getPaddingRight(), margin);
            displayHelper.setTextSizeFromDimen(tv_send_mail_type1, R.dimen.send_mail_type_text_size);
            displayHelper.setTextSizeFromDimen(tv_send_mail_type2, R.dimen.send_mail_type_text_size);

            //ly_content_body
            RelativeLayout.LayoutParams rlContentBodyLp = (RelativeLayout.LayoutParams) tv_send_mail_content_title.getLayoutParams();
            rlContentBodyLp.leftMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_left);
            rlContentBodyLp.topMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_top);
            tv_send_mail_content_title.setLayoutParams(rlContentBodyLp);

            RelativeLayout.LayoutParams rlContentBodyDefaultLp = (RelativeLayout.LayoutParams) tv_send_mail_content.getLayoutParams();
            rlContentBodyDefaultLp.leftMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_left);
            tv_send_mail_content.setLayoutParams(rlContentBodyDefaultLp);

            displayHelper.setTextSizeFromDimen(tv_send_mail_content_title, R.dimen.send_mail_content_text_size);
            displayHelper.setTextSizeFromDimen(tv_send_mail_content, R.dimen.send_mail_content_text_size);


            //ly_content_attatch
            rlContentBodyLp = (RelativeLayout.LayoutParams) tv_content_attachment.getLayoutParams();
            rlContentBodyLp.leftMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_left);
            rlContentBodyLp.topMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_content_top);
            tv_content_attachment.setLayoutParams(rlContentBodyLp);
            displayHelper.setTextSizeFromDimen(tv_content_attachment, R.dimen.send_mail_content_text_size);

            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_preview_margin);
            ly_send_mail_attach_file_preview.setPadding(margin, ly_send_mail_attach_file_preview.getPaddingTop(), margin, ly_send_mail_attach_file_preview.getPaddingBottom());
            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_attach_margin);
            // Each attachment cell gets the same right margin to space the three previews evenly.
            RelativeLayout tempLayout = ly_send_mail_attach_file_preview.findViewById(R.id.ly_attatch_1);
            LinearLayout.LayoutParams lyAttatchLp = (LinearLayout.LayoutParams) tempLayout.getLayoutParams();
            lyAttatchLp.rightMargin = margin;
            tempLayout.setLayoutParams(lyAttatchLp);
            tempLayout = ly_send_mail_attach_file_preview.findViewById(R.id.ly_attatch_2);
            lyAttatchLp = (LinearLayout.LayoutParams) tempLayout.getLayoutParams();
            lyAttatchLp.rightMargin = margin;
            tempLayout.setLayoutParams(lyAttatchLp);
            tempLayout = ly_send_mail_attach_file_preview.findViewById(R.id.ly_attatch_3);
            lyAttatchLp = (LinearLayout.LayoutParams) tempLayout.getLayoutParams();
            lyAttatchLp.rightMargin = margin;
            tempLayout.setLayoutParams(lyAttatchLp);
            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_attach_close_margin);
            rlContentLp = (RelativeLayout.LayoutParams) iv_attach_close_1.getLayoutParams();
            rlContentLp.leftMargin = margin;
            rlContentLp.topMargin = margin;
            iv_attach_close_1.setLayoutParams(rlContentLp);
            rlContentLp = (RelativeLayout.LayoutParams) iv_attach_close_2.getLayoutParams();
            rlContentLp.leftMargin = margin;
            rlContentLp.topMargin = margin;
            iv_attach_close_2.setLayoutParams(rlContentLp);
            rlContentLp = (RelativeLayout.LayoutParams) iv_attach_close_3.getLayoutParams();
            rlContentLp.leftMargin = margin;
            rlContentLp.topMargin = margin;
            iv_attach_close_3.setLayoutParams(rlContentLp);

            displayHelper.setTextSizeFromDimen(tv_attach_1, R.dimen.send_mail_attach_text_size);
            displayHelper.setTextSizeFromDimen(tv_attach_2, R.dimen.send_mail_attach_text_size);
            displayHelper.setTextSizeFromDimen(tv_attach_3, R.dimen.send_mail_attach_text_size);

            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_hint_margin);
            rlContentLp = (RelativeLayout.LayoutParams) tv_send_mail_attach_hint.getLayoutParams();
            rlContentLp.leftMargin = margin;
            rlContentLp.topMargin = margin;
            tv_send_mail_attach_hint.setLayoutParams(rlContentLp);

            displayHelper.setTextSizeFromDimen(tv_send_mail_attach_hint, R.dimen.send_mail_hint_text_size);

            //ly_button_root
            margin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_button_margin);
            padding = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_button_padding);
            int padding2 = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_button_padding_side);
            // Both dialog buttons share the vertical margin and padding. Only the send button gets
            // an extra right margin.
            rlContentLp = (RelativeLayout.LayoutParams) btn_negi.getLayoutParams();
            rlContentLp.bottomMargin = margin;
            rlContentLp.topMargin = margin;
            btn_negi.setLayoutParams(rlContentLp);
            btn_negi.setPadding(padding2, padding, padding2, padding);
            displayHelper.setTextSizeFromDimen(tv_dialog_negi, R.dimen.send_mail_button_text_size);

            rlContentLp = (RelativeLayout.LayoutParams) btn_posi.getLayoutParams();
            rlContentLp.bottomMargin = margin;
            rlContentLp.rightMargin = (int) displayHelper.convertDimenToPx(R.dimen.send_mail_button_right);
            rlContentLp.topMargin = margin;
            btn_posi.setLayoutParams(rlContentLp);
            btn_posi.setPadding(padding2, padding, padding2, padding);
            displayHelper.setTextSizeFromDimen(tv_dialog_posi, R.dimen.send_mail_button_text_size);
        }

        // The root fades in while the inner panel plays its own enter animation. These mirror the
        // two exit animations in doDismiss.
        ly_dialog_root.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_preview));
        ly_dialog.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mail_dialog_in));

        //이미지 프리뷰 높이 / 너비 동일하게 처리
        setViewHeight(iv_attach_1);
        setViewHeight(iv_attach_2);
        setViewHeight(iv_attach_3);
    }
}
