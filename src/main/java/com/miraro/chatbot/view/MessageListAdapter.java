/*
 * Fills one reused item layout per message: the avatar, the sender, text or an image, and a bottom
 * line built from the status and extra fields. Layouts and view ids are looked up by name through
 * ResourceUtil. Tapping an image reaches into the chat screen held by FragmentHolder to show the
 * picture full size. The list is kept by reference, so the owner must call notifyDataSetChanged
 * after changing it.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.utils.ChatUtil;
import com.miraro.chatbot.utils.ResourceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shows the bot list or the agent conversation: sender, avatar, text or image, and a line for the
 * failed mark and extra text.
 */
public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private List<ChatMessage> messages;

    public MessageListAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not stay with its message when items are
        // inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are recycled, so every branch below sets both the visibility and the content of
        // each view. Leaving one out would show the previous message's values.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    ResourceUtil.getResourceId(context, "layout", "ab__msg_item"), parent, false);
        }
        final ChatMessage message = messages.get(position);
        ImageView avatar = (ImageView) view.findViewById(ResourceUtil.getResourceId(context, "id", "ab__msg_avatar"));
        TextView name = (TextView) view.findViewById(ResourceUtil.getResourceId(context, "id", "ab__msg_name"));
        TextView text = (TextView) view.findViewById(ResourceUtil.getResourceId(context, "id", "ab__msg_text"));
        ImageView image = (ImageView) view.findViewById(ResourceUtil.getResourceId(context, "id", "ab__msg_image"));
        TextView extra = (TextView) view.findViewById(ResourceUtil.getResourceId(context, "id", "ab__msg_extra"));

        // The icon is a drawable name. An empty name, or one with no matching drawable, gives 0
        // and hides the avatar.
        int iconId = ChatUtil.isEmpty(message.getSenderIcon()) ? 0
                : ResourceUtil.getResourceId(context, "drawable", message.getSenderIcon());
        if (iconId != 0) {
            avatar.setImageResource(iconId);
            avatar.setVisibility(View.VISIBLE);
        } else {
            avatar.setVisibility(View.GONE);
        }
        name.setText(message.getSenderName());

        if (message.isImgFlag()) {
            text.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            // For images the message text holds the address to load, such as the content address
            // set by DeviceUtil.handleImageResult.
            ImageLoader.getInstance().displayImage(message.getMessage(), image);
            // The listener captures this row's final message and is replaced each time the row is
            // bound, so a recycled row opens the right picture.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMainFragment fragment = FragmentHolder.getFragment();
                    if (fragment == null)
                        return;
                    // Switches the screen to its full-image views through the fragment's public
                    // fields and loads the same address at full size.
                    fragment.mainLayout.setVisibility(View.GONE);
                    fragment.fullImageLayout.setVisibility(View.VISIBLE);
                    fragment.photoView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(message.getMessage(), fragment.photoView);
                }
            });
        } else {
            image.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            // Type 10 rows show a fixed placeholder string instead of their own text.
            if (message.getType() == 10) {
                text.setText(ResourceUtil.getResourceId(context, "string", "transfer_placeholder"));
            } else {
                text.setText(message.getMessage());
            }
        }

        // Example: status 3 with extra flag 1 and extra text "retry" gives the failed text, a
        // space, then "retry". Without the failed mark, trim removes the leading space and leaves
        // just "retry".
        String extraLine = "";
        if (message.getStatus() == 3)
            extraLine = context.getString(ResourceUtil.getResourceId(context, "string", "message_failed"));
        if (message.getExtraFlag() == 1 && message.getExtraText() != null)
            extraLine = (extraLine + " " + message.getExtraText()).trim();
        extra.setText(extraLine);
        // An empty line hides the view, so rows without one take no space.
        extra.setVisibility(extraLine.length() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
