/*
 * Builds expandable question-and-answer rows from the asset faq.json and animates each row open or
 * closed on tap. The constructor parses the JSON once into FaqItem objects, choosing one language
 * block from the device locale. onBindViewHolder then draws each row from its FaqItem, whose
 * expanded flag survives view recycling. Each FaqViewHolder keeps the item it last bound, so its
 * click handler flips that item's flag and runs the matching animation.
 */
package com.zenvilin.album.camera.camera.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.base.anim.effects.AnimationFactory;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.FontLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends RecyclerView.Adapter {
    private ArrayList<FaqItem> faqItems;

    private int expandedColor;
    private int collapsedColor;

    /**
     * Used only to apply the font and text size to the row labels.
     */
    private LayoutHelper cameraConfig;

    public FaqAdapter(Context context) {
        cameraConfig = LayoutHelper.getInstance2(context);
        faqItems = new ArrayList<>();
        // A failed load leaves the list empty or partly filled, and getItemCount reports whatever
        // size it has.
        loadFaq(context);

        expandedColor = context.getResources().getColor(R.color.faqExpandedColor);
        collapsedColor = context.getResources().getColor(R.color.faqCollapseColor);
    }

    private void loadFaq(Context context) {
        try {
            final Locale locale = Locale.getDefault();
            String regionCode = locale.getCountry();
            String languageCode = locale.getLanguage();

            // Expected shape: a top-level "faq" array of blocks, each holding a "lang" code and
            // its own "faq" array of single-key question objects.
            String rawJson = DeviceUtils.readAssetText(context, "faq.json");
            JSONObject jsonObject = new JSONObject(rawJson);
            JSONArray array = jsonObject.getJSONArray("faq");
            // Block 0 is the fallback when no block matches.
            int index = 0;
            for(int i=0;i<array.length();i++) {
                JSONObject langChunk = array.getJSONObject(i);
                String code = langChunk.getString("lang");
                // These region checks run inside the loop, so they apply only when the array has
                // at least one block. Region 419 forces block 3 and TW forces block 2, whatever
                // the language.
                if(regionCode.equals("419")) {
                    index = 3;
                    break;
                }
                if(regionCode.equals("TW")) {
                    index = 2;
                    break;
                }
                // Otherwise the first block whose lang equals the device language wins; for
                // example, "de" matching block 1 gives index 1.
                if (code.equals(languageCode)) {
                    index = i;
                    break;
                }
            }

            JSONArray faqArray = array.getJSONObject(index).getJSONArray("faq");
            for(int i=0;i<faqArray.length();i++) {
                JSONObject eachFaq = faqArray.getJSONObject(i);
                faqItems.add(new FaqItem(eachFaq));
            }
        } catch (Exception ex) {
            // Any failure, such as a missing asset, bad JSON or an out-of-range block index, is
            // only printed.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if(faqItems != null){
            return faqItems.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FaqViewHolder) {
            FaqViewHolder faqHolder = (FaqViewHolder) holder;
            FaqItem item = faqItems.get(position);
            // Stored so the click handler toggles the item shown now, not one from an earlier
            // binding.
            faqHolder.item = item;
            faqHolder.questionView.setText(item.getQuestion());
            faqHolder.answerView.setText(item.getAnswer());

            // State is reapplied without animation on every bind. Expanded rows reset the answer
            // height to wrap content because the constructor shrinks it to 1.
            if(item.isExpanded()) {
                faqHolder.questionView.setTextColor(expandedColor);
                faqHolder.arrowView.setRotation(180);
                faqHolder.answerView.setVisibility(View.VISIBLE);
                faqHolder.answerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                faqHolder.answerView.requestLayout();
            } else {
                // Collapsed rows are only hidden; their layout height is not reset here.
                faqHolder.questionView.setTextColor(collapsedColor);
                faqHolder.arrowView.setRotation(0);
                faqHolder.answerView.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FaqViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_viewholder, parent, false));
    }

    private class FaqViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private TextView questionView;
        private TextView answerView;

        private ImageView arrowView;
        private FaqItem item;
        public FaqViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.faqContainer);
            questionView = (TextView) itemView.findViewById(R.id.questionLabel);
            answerView = (TextView) itemView.findViewById(R.id.answerLabel);
            arrowView = (ImageView) itemView.findViewById(R.id.arrowView);
            answerView.setVisibility(View.GONE);
            // New rows start collapsed: the answer is hidden with a layout height of 1.
            answerView.getLayoutParams().height = 1;
            answerView.requestLayout();
            // The text size comes from an integer resource id passed to setTextTypeface.
            cameraConfig.setTextTypeface(FontLoader.getRegular(itemView.getContext()), R.integer.faqQuestionTextSize, questionView);
            cameraConfig.setTextTypeface(FontLoader.getRegular(itemView.getContext()), R.integer.faqAnswerTextSize, answerView);

            container.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View view) {
                    // The flag flips first, then the colour, arrow and answer follow the new
                    // state; expanded turns the arrow to 180 degrees over 300 ms.
                    item.toggle(); // toggle state
                    if(item != null) {
                        if(item.isExpanded()) {
                            questionView.setTextColor(expandedColor);
                            arrowView.animate().rotation(180).setDuration(300).start();
                            expand();
                        } else {
                            questionView.setTextColor(collapsedColor);
                            arrowView.animate().rotation(0).setDuration(300).start();
                            collapse();
                        }
                    }
                }
            });
        }

        public void collapse() {
            AnimationFactory.collapse(answerView);
        }

        public void expand() {
            AnimationFactory.expand(answerView);
        }
    }

    /**
     * One question-and-answer pair plus its expanded state, kept here rather than in the holder so
     * it outlasts recycling.
     */
    private class FaqItem {
        private String question;
        private String answer;
        private boolean expanded;

        public FaqItem(@NonNull JSONObject object) {
            try {
                // The object's first key is the question and its string value is the answer. If
                // reading the value fails, the answer stays null and the error is logged.
                Iterator iterator = object.keys();
                this.question = (String) iterator.next();
                this.answer = object.getString(question);
            } catch (JSONException e) {
                AppLog.d("HJ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            this.expanded = false;
        }

        public String getAnswer() {
            return answer;
        }

        public String getQuestion() {
            return question;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void toggle() {
            this.expanded = !expanded;
        }
    }
}
