package com.telvorio.manager.views;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.telvorio.api.model.evaluator.User;
import com.telvorio.manager.persist.AppState;

/**
 * AutoCompleteTextView extension that fills in the username of the picked user
 */
public class UserAutoCompleteTextView extends AutoCompleteTextView implements
        AdapterView.OnItemClickListener{

    AppState state;

    public UserAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public UserAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemClickListener(this);

        state = AppState.getInstance();
    }


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter must supply CustomUser items; any other item type fails this cast.
		CustomUser user = (CustomUser) getAdapter().getItem(position);

        clearComposingText();
		// The field receives only the username, while the dropdown rows show the full name and
		// username.
		setText(user.getUsername());
		
		// Move cursor to end of input
		final Editable text = getText();
		Selection.setSelection(text, text.length());
	}

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is handled. The press goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(state.isSoftKeyboardShown()) {
                // It isn't our decision to go back or not in this case, just hide the soft
                // keyboard
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                // Consuming the event keeps back navigation from happening while AppState reports
                // the keyboard as shown.
                return true;
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
	 * Hides the normal toString() behavior of the User object to make the list
	 * and input field human friendly.
	 */
	public static class CustomUser {
		final User user;
	
		public CustomUser(User user) {
			this.user = user;
		}
	
		public User getUser() {
			return user;
		}
	
		@Override
		public String toString() {
			// Text used when the adapter renders an item by toString. A null fullName appears as
			// "null".
			return user.fullName + " " + user.username;
		}
	
		public String getUsername() {
			return user.username;
		}
	}
}
