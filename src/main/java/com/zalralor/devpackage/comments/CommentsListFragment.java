/*
 * Works only inside a BaseDetailMvpActivity that also implements OnUserActionCommentPost, because
 * it casts its activity to both. The comments URL is built from that activity's controller and
 * guid. Creating the view loads the list, and the send button posts the text in the input. A
 * successful post clears the input and tells the activity.
 */
package com.zalralor.devpackage.comments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalralor.app_1977.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.models.DataRow;
import com.zalralor.useractions.OnUserActionCommentPost;

import java.util.List;

/**
 * The comments on the detail screen's item: lists them from the backend and posts new ones.
 */
public class CommentsListFragment extends Fragment {

    /**
     * Both views are set in onCreateView, so getComments and showKeyboard need the view to exist
     * first.
     */
    private LinearLayout list;
    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        list = view.findViewById(R.id.comments_list);
        input = view.findViewById(R.id.comment_input);
        view.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment(input.getText().toString());
            }
        });
        // On the first load there is nothing to clear, and the loading text is shown.
        getComments(false, true);
        return view;
    }

    private BaseDetailMvpActivity<?, ?> getDetailActivity() {
        return (BaseDetailMvpActivity<?, ?>) getActivity();
    }

    private String getCommentsUrl() {
        return ConfigManager.get().getCommentsUrl(getDetailActivity().getController(), getDetailActivity().getGuid());
    }

    /**
     * Loads the comments from the backend. clear empties the list first; showLoading shows the
     * loading text until they arrive.
     */
    public void getComments(boolean clear, boolean showLoading) {
        if (clear) {
            list.removeAllViews();
        }
        if (showLoading) {
            // The loading text is an ordinary row in the list, so showComments removes it along
            // with everything else.
            list.addView(newTextView(getString(R.string.loading)));
        }
        // Errors go to the adapter's empty onDataError, so after a failure the loading text stays
        // on screen.
        DataAccess.newInstance().getFreshData(getCommentsUrl(), AppSections.COMMENTS, new OnDataReadyAdapter() {
            @Override
            public void onDataReady(Object model, String feedType, Object requestId) {
                // The answer can arrive after the fragment has left its activity; in that case it
                // is dropped and nothing is updated.
                if (list == null || getActivity() == null) return;
                showComments(((AbstractDataRowModel) model).getData());
            }
        }, null);
    }

    private void showComments(List<DataRow> comments) {
        // The list is cleared first so that a reload does not show rows twice.
        list.removeAllViews();
        for (DataRow row : comments) {
            list.addView(newTextView(row.getValue(R.string.K_COMMENT)));
        }
        // Reports the number of rows shown, which is 0 for an empty feed.
        getDetailActivity().updateCommentsCount(comments.size());
    }

    private TextView newTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        return view;
    }

    private void postComment(final String comment) {
        // Blank or whitespace-only input is not sent, but the text that is sent is not trimmed.
        if (comment.trim().isEmpty()) return;
        // The raw comment string is the POST body, and the backend's answer is parsed as the
        // comments feed.
        DataAccess.newInstance().postData(getCommentsUrl(), comment, AppSections.COMMENTS, new OnDataReadyAdapter() {
            @Override
            public void onDataReady(Object model, String feedType, Object requestId) {
                // This check comes before touching the input or casting the activity, because the
                // answer can arrive after the fragment has detached.
                if (getActivity() == null) return;
                input.setText("");
                ((OnUserActionCommentPost) getActivity()).onCommentPostedSuccessfully(comment);
            }
        }, null);
    }

    /** Focuses the comment field and opens the keyboard on it. */
    public void showKeyboard() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a request the user did not make explicitly, so
        // the system may decline to show it.
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}
