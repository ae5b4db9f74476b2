package com.fenvivex.android.chat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.PromptsData;

import java.util.ArrayList;
import java.util.List;

/**
 * The prompt pager under the chat input: the enabled prompts from TTApp.getPrompts(), four to a
 * page. A tapped prompt's text goes to the TextClickListener.
 */
public class NewPagerAdapter extends PagerAdapter {

    public interface TextClickListener {
        void textClicked(String text);
    }

    static final int PROMPTS_PER_PAGE = 4;
    private static final int[] PROMPT_VIEWS = {R.id.prompt_1, R.id.prompt_2, R.id.prompt_3, R.id.prompt_4};

    private final Context context;
    private final TextClickListener listener;
    private final List<String> texts = new ArrayList<>();

    public NewPagerAdapter(Context context, TextClickListener listener) {
        this.context = context;
        this.listener = listener;
        if (TTApp.getPrompts().getData() != null) {
            for (PromptsData prompt : TTApp.getPrompts().getData()) {
                if (prompt.isEnable()) {
                    texts.add(prompt.getText());
                }
            }
        }
    }

    @Override
    public int getCount() {
        return (texts.size() + PROMPTS_PER_PAGE - 1) / PROMPTS_PER_PAGE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.page_prompts, container, false);
        bindPage(page, texts, position, listener);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Fills a page_prompts view with page pageIndex of texts; unused slots are hidden.
     */
    static void bindPage(View page, List<String> texts, int pageIndex, final TextClickListener listener) {
        for (int i = 0; i < PROMPT_VIEWS.length; i++) {
            TextView view = (TextView) page.findViewById(PROMPT_VIEWS[i]);
            int index = pageIndex * PROMPTS_PER_PAGE + i;
            if (index < texts.size()) {
                final String text = texts.get(index);
                view.setText(text);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.textClicked(text);
                        }
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
}
