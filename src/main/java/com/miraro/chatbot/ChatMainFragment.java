/*
 * Runs a support chat screen that keeps two message lists, a bot/FAQ list (messages) and a
 * live-agent conversation list (conversationItems), and shows one of them in the shared
 * messageList depending on humanMode. onCreate copies launch arguments into the shared UserInfo.
 * onViewCreated then runs initSdk, bindViews, setupListeners and initByShowType once per root
 * view, and the last of these starts a ConnectTask on its own thread. Connection code calls the
 * public methods from other threads, and those methods move view work onto the UI thread with
 * runOnUiThread. Every send path records the outgoing text in SocketClient's static fields and
 * queues a request object on TaskExecutor, while setMode sets the flags that the send, refresh and
 * red-dot logic read.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.miraro.chatbot.PhotoView.PhotoView;
import com.miraro.chatbot.adapter.FaqSuggestionAdapter;
import com.miraro.chatbot.chat.ChatClient;
import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.connection.task.ConnectTask;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.core.TaskExecutor;
import com.miraro.chatbot.evaluate.EvaluateDialog;
import com.miraro.chatbot.evaluate.EvaluateTask;
import com.miraro.chatbot.faq.bean.FaqItem;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttConnection;
import com.miraro.chatbot.network.request.ConversationMessageRequest;
import com.miraro.chatbot.network.request.HistoryRequest;
import com.miraro.chatbot.network.request.SendMessageRequest;
import com.miraro.chatbot.network.request.SessionEndRequest;
import com.miraro.chatbot.storage.FaqDatabase;
import com.miraro.chatbot.storage.SdkSettings;
import com.miraro.chatbot.utils.ChatUtil;
import com.miraro.chatbot.utils.ConversationHelper;
import com.miraro.chatbot.utils.DeviceUtil;
import com.miraro.chatbot.utils.NetworkReceiver;
import com.miraro.chatbot.utils.NetworkUtil;
import com.miraro.chatbot.utils.PreferenceUtil;
import com.miraro.chatbot.utils.ResourceUtil;
import com.miraro.chatbot.view.BaseFragment;
import com.miraro.chatbot.view.ConversationState;
import com.miraro.chatbot.view.FragmentHolder;
import com.miraro.chatbot.view.MessageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ChatMainFragment extends BaseFragment {

    private TextView titleView, btnConversation;

    private ImageView redDotIcon, rewardIcon;

    /**
     * True only after setMode receives a value other than 0, 1 or 3 (restoreSession and
     * switchToHuman pass 2). It routes sends to ConversationMessageRequest, makes
     * refreshConversationList the active renderer, and turns off FAQ suggestions while typing.
     */
    public boolean humanMode;

    /**
     * showType comes from the "showType" argument: 0 starts the bot window and 3 starts the agent
     * window. lastQueryLength holds the length of the last FAQ question picked from the list.
     * historyCount is the size of conversationItems when sendHistory last ran, and marks where new
     * messages start for the reward icon.
     */
    private int showType, lastQueryLength, historyCount;

    /**
     * Last value passed to setMode. refreshOnlineState hides the goto button whenever it is 2.
     */
    private int currentMode;

    /**
     * Set by modes 1 and 3 and cleared by modes 0 and 2. updateRedDot and onResume read it to
     * decide whether the goto button may appear.
     */
    public boolean liveChatActive;

    /**
     * Set only by mode 3 and cleared by restoreSession and switchToHuman. The red dot is shown
     * only while this is true and AppData reports unread messages.
     */
    private boolean conversationPending;

    /**
     * When true, pressing back in agent mode returns to the bot view instead of closing the
     * activity (see exitChat).
     */
    public boolean needsReload;

    private ImageButton sendButton, faqButton, albumButton, voiceButton;

    private EditText inputEdit;

    private LinearLayout albumParent;

    /**
     * Filled by appendHistory. exitChat trims it and sends it with the session-end request.
     */
    private ArrayList<ChatMessage> historyMessages;

    private NetworkReceiver networkReceiver;

    public PhotoView photoView;

    public RelativeLayout mainLayout, fullImageLayout;

    /**
     * serverReplied is set by the first onServerReply; until then the goto button shows whenever
     * live chat is connected. fromBot is the result of the updateBotFlag scans. noNewMessages
     * records whether conversationItems has grown past historyCount.
     */
    private boolean serverReplied, voiceEnabled, fromBot, noNewMessages, conversationShown;

    /**
     * Set by onTransferRequested. The next onServerReply that arrives while no transfer is pending
     * switches back to bot mode.
     */
    public boolean awaitingServer;

    /**
     * Records whether ChatClient was enabled at switchToHuman; restoreSession copies it into
     * needsReload and then clears it.
     */
    private boolean resumeLiveChat;

    private List<FaqItem> faqItems = new ArrayList<FaqItem>();

    /**
     * Static, and created in setupListeners, so showGotoElva and refreshOnlineState depend on
     * setupListeners having run. Any message it receives shows the conversation button.
     */
    public static Handler uiHandler;

    /**
     * Filled by parseSuggestions from pipe-separated text and cleared on every send path, together
     * with suggestionTags.
     */
    private ArrayList<String> suggestions = new ArrayList<String>();

    private ArrayList<String> suggestionTags = new ArrayList<String>();

    public ListView messageList;
    private ListView faqListView;
    private View rootView;

    /**
     * Static count written to preferences under "unreadCount" whenever the agent window is opened.
     */
    public static int unreadCount;

    /**
     * Source of the FAQ search used by showFaqSuggestions.
     */
    private FaqDatabase faqDatabase;

    /**
     * Bot-mode messages, rendered by refreshMessageList and summarised into the session-end
     * request on exit or destroy.
     */
    private ArrayList<ChatMessage> messages;

    /**
     * Agent-mode conversation, rendered by refreshConversationList. Its last item's timestamp
     * becomes the last-read time.
     */
    private ArrayList<ChatMessage> conversationItems;

    private FaqSuggestionAdapter listAdapter;

    private ProgressBar loadingBar;

    /**
     * Static. While true, restoreSession does nothing; exitChat sets it back to false in agent
     * mode.
     */
    public static boolean sessionEnded;

    /**
     * Each instance creates its three lists here. onDestroy clears historyMessages and
     * conversationItems but keeps the same list objects.
     */
    public ChatMainFragment() {
        messages = new ArrayList<ChatMessage>();
        historyMessages = new ArrayList<ChatMessage>();
        conversationItems = new ArrayList<ChatMessage>();
    }

    /**
     * Shows the album container on every call, but changes the button's own visibility only when
     * it is not already visible.
     */
    private void showAlbumButton() {
        albumParent.setVisibility(View.VISIBLE);
        if (albumButton.getVisibility() != View.VISIBLE) {
            albumButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideAlbumButton() {
        albumParent.setVisibility(View.GONE);
        if (albumButton.getVisibility() != View.GONE) {
            albumButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks only at messages with source type 1 at an index above 0. A sender named "System" (any
     * case; null counts as empty) clears fromBot, and any other sender sets it. Other messages
     * leave fromBot unchanged, so the last matching message in the scanned range decides. Example:
     * scanning 4..6 where 5 is type 1 from "Agent" and 6 is type 1 from "system" leaves fromBot
     * false.
     */
    private void updateBotFlag(int index) {
        ChatMessage message = conversationItems.get(index);
        if (message != null && 1 == message.getSourceType() && index != 0) {
            String sender = message.getSenderName();
            if (sender == null)
                sender = "";
            if (sender.equalsIgnoreCase("System")) {
                fromBot = false;
            } else {
                fromBot = true;
            }
        }
    }

    /**
     * Runs on the UI thread. The red dot is shown first, only for mode 3 with the conversation
     * button visible. The goto button is then shown when live chat is active, the FAQ button is
     * hidden, MQTT or socket is connected, and either no server reply has arrived yet or an agent
     * is online. Otherwise hideGotoElva also removes the dot just shown.
     */
    private void updateRedDot(final int mode) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (3 == mode && btnConversation.getVisibility() == View.VISIBLE) {
                            redDotIcon.setVisibility(View.VISIBLE);
                        } else {
                            redDotIcon.setVisibility(View.GONE);
                        }
                        if (liveChatActive && faqButton.getVisibility() != View.VISIBLE
                                && (MqttConnection.connected || SocketClient.connected)) {
                            if (!serverReplied) {
                                showGotoElva();
                                return;
                            }
                            if (ChatUtil.isAgentOnline()) {
                                showGotoElva();
                                return;
                            }
                        }
                        hideGotoElva();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * With isImage false, the text is taken from the input box, and the box, the FAQ list and the
     * suggestions are cleared before the text is echoed into messages. With isImage true, content is
     * sent unchanged and nothing is added locally. In both cases the text goes out through
     * ChatClient.sendMessage.
     */
    private void sendChatMessage(boolean isImage, String content) {
        UserInfo userInfo = AppData.getInstance().getUserInfo();
        Map<String, String> message = new HashMap<String, String>();
        if (!isImage) {
            if (inputEdit == null)
                return;
            content = inputEdit.getText().toString();
            inputEdit.setText("");
            if (faqListView != null) {
                faqListView.setVisibility(View.GONE);
            }
            suggestions.clear();
            suggestionTags.clear();
        } else {
            message.put("imgFlag", "1");
        }
        message.put("msg", content);
        if (!isImage)
            addUserMessage(userInfo.getUserName(), userInfo.getUserPic(), message, 0);
        if (this.getActivity() != null)
            DeviceUtil.hideKeyboard(this.getActivity());
        ChatClient.sendMessage(content);
    }

    /**
     * Runs on the UI thread. The list is hidden for an empty query, or for one whose length equals
     * lastQueryLength, which is the case right after a FAQ is picked. Example: picking a
     * 20-character question sets lastQueryLength to 20, so the text change that follows closes the
     * list instead of searching again. Search results are filtered and trimmed by ChatUtil before
     * they are bound.
     */
    private void showFaqSuggestions(final String query) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ChatUtil.isEmpty(query) || query.length() == lastQueryLength) {
                            faqListView.setVisibility(View.GONE);
                        } else {
                            FaqSuggestionAdapter.queryText = query;
                            faqItems = faqDatabase.searchFaq(query);
                            if (faqItems != null && faqItems.size() > 0) {
                                faqListView.setVisibility(View.VISIBLE);
                                faqItems = ChatUtil.filterList(faqItems);
                                faqItems = ChatUtil.trimList(faqItems);
                                listAdapter.setData(faqItems);
                                faqListView.setAdapter(listAdapter);
                            } else {
                                faqListView.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Fallbacks are built first: the device id when there is no user id, "1" when there is no
     * server id, and "anonymous" when there is no name. Arguments with the matching key take
     * priority over the fallbacks. Example: no stored user id and no "userId" argument makes the
     * device id the user id.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (this.getActivity() != null) {
                ResourceUtil.setLanguage(this.getActivity(),
                        DeviceUtil.getLocale(SdkSettings.getInstance().getLanguage()));
            }
            showType = args.containsKey("showType") ? args.getInt("showType") : 0;
            String fallbackUserId = "";
            String fallbackServerId = "";
            String fallbackName = "";

            UserInfo userInfo = AppData.getInstance().getUserInfo();
            if (userInfo == null || userInfo.getUserId() == null || userInfo.getUserId().equals("")) {
                fallbackUserId = AppData.getInstance().getDeviceInfo().getDeviceId();
            } else {
                fallbackUserId = userInfo.getUserId();
            }
            if (userInfo == null || userInfo.getServerId() == null || userInfo.getServerId().equals("")) {
                fallbackServerId = "1";
            } else {
                fallbackServerId = userInfo.getServerId();
            }
            if (userInfo == null || userInfo.getUserName() == null || userInfo.getUserName().equals("")) {
                fallbackName = "anonymous";
            } else {
                fallbackName = userInfo.getUserName();
            }

            // Only show types 0 and 3 write the profile, and only when UserInfo exists. The
            // picture is always reset to "default_player_elva", and customData and parseId default
            // to empty strings.
            if ((3 == showType || showType == 0) && null != userInfo) {
                userInfo.setUserPic("default_player_elva");
                String userName = args.containsKey("userName") ? args.getString("userName") : fallbackName;
                userInfo.setUserName(userName);
                String userId = args.containsKey("userId") ? args.getString("userId") : fallbackUserId;
                userInfo.setUserId(userId);
                if (args.containsKey("serverId")) {
                    userInfo.setServerId(args.getString("serverId"));
                } else {
                    userInfo.setServerId(fallbackServerId);
                }
                String customData = args.containsKey("customData") ? args.getString("customData") : "";
                userInfo.setCustomData(customData);

                String parseId = args.containsKey("parseId") ? args.getString("parseId") : "";
                userInfo.setParseId(parseId);

                // The conversation flag is written only for show type 0, and defaults to "0".
                if (showType == 0) {
                    userInfo.setShowConversationFlag(args.containsKey("showConversationFlag") ? args.getString("showConversationFlag") : "0");
                }
            }
        }
    }

    /**
     * Resets the static connection flags and clears the history before initByShowType starts the
     * connect thread, so the new connection starts from a disconnected state. It also registers
     * this fragment with FragmentHolder and creates the FAQ search source and suggestion adapter
     * used later in setupListeners.
     */
    private void initSdk() {
        if (this.getActivity() != null) {
            this.getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this.getActivity()));
        FragmentHolder.setFragment(this);
        TaskExecutor.getInstance().start();
        ABKCPMqttHelper.connectStatus = -1;
        historyMessages.clear();
        NetworkUtil.setConnected(false);
        ChatClient.running = false;
        faqDatabase = new FaqDatabase();
        listAdapter = new FaqSuggestionAdapter(this.getActivity());
    }

    /**
     * Header views are looked up in the activity's layout, and only while attached. Body views are
     * looked up in rootView, so onViewCreated must assign rootView before this runs.
     */
    private void bindViews() {
        if (this.getActivity() != null) {
            titleView = (TextView) this.getActivity().findViewById(
                    ResourceUtil.getResourceId(this.getActivity(), "id", "ab__main_title_op"));
            btnConversation = (TextView) this.getActivity().findViewById(
                    ResourceUtil.getResourceId(this.getActivity(), "id", "ab__btn_conversation_op"));
            redDotIcon = (ImageView) this.getActivity().findViewById(
                    ResourceUtil.getResourceId(this.getActivity(), "id", "iv_reddot_alert_op"));
            rewardIcon = (ImageView) this.getActivity().findViewById(
                    ResourceUtil.getResourceId(this.getActivity(), "id", "iv_conversation_reward"));
            faqButton = (ImageButton) this.getActivity().findViewById(
                    ResourceUtil.getResourceId(this.getActivity(), "id", "ab__btn_faqlist"));
            loadingBar = (ProgressBar) this.getActivity().findViewById(
                    ResourceUtil.getResourceId(this.getActivity(), "id", "pb_loading_op"));
        }
        albumParent = (LinearLayout) rootView.findViewById(
                ResourceUtil.getResourceId(this.getActivity(), "id", "ab__open_albumParent"));

        messageList = (ListView) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "ab__msg_list"));
        sendButton = (ImageButton) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "ab__input_send_btn"));
        albumButton = (ImageButton) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "ab__open_album"));
        voiceButton = (ImageButton) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "ab__chat_word_voice"));
        inputEdit = (EditText) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "ab__input_edit"));
        mainLayout = (RelativeLayout) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "rl_id1"));
        fullImageLayout = (RelativeLayout) rootView.findViewById(
                ResourceUtil.getResourceId(this.getActivity(), "id", "rl_id2"));
        photoView = (PhotoView) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "imageViewFull"));
        faqListView = (ListView) rootView.findViewById(ResourceUtil.getResourceId(this.getActivity(), "id", "lv_alert_faq"));
    }

    private void setupListeners() {

        // Uses the configured title when it is set, otherwise the app name.
        if (AppData.getInstance().getAppInfo().getTitle() != null) {
            titleView.setText(AppData.getInstance().getAppInfo().getTitle());
        } else {
            titleView.setText(AppData.getInstance().getAppInfo().getAppName());
        }

        // voiceEnabled is set only here, when the device supports speech input; setInputVisible
        // reads it later when it shows the input row again.
        if (this.getActivity() != null && DeviceUtil.isSpeechSupported(this.getActivity())) {
            voiceEnabled = true;
            voiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 marks the speech result that onActivityResult appends to the
                // input box.
                DeviceUtil.startSpeechInput(getActivity(), 2);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick();
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 1 marks the picked image that onActivityResult passes to
                // DeviceUtil.
                startActivityForResult(intent, 1);
            }
        });

        rewardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the evaluation task before showing the rating dialog.
                TaskExecutor.getInstance().execute(new EvaluateTask());
                EvaluateDialog.getInstance().show(getActivity());
            }
        });
        photoView.init();
        // A tap on the full-size image goes back to the main layout, but only while the image is
        // showing.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoView.getVisibility() == View.VISIBLE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    fullImageLayout.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);
                }
            }
        });

        faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Does nothing when there are no stored results, for example after a previous pick
                // cleared them.
                if (faqItems == null || !(faqItems.size() > 0))
                    return;
                // The clicked position is used as the index into faqItems, the same list the
                // adapter was given.
                FaqItem faq = faqItems.get(position);
                String question = faq.getQuestion();
                // lastQueryLength is stored before setText so the text change that setText
                // triggers hides the list instead of searching again.
                lastQueryLength = question.length();
                inputEdit.setText(question);
                inputEdit.setSelection(lastQueryLength);
                faqListView.setVisibility(View.GONE);
                faqItems.clear();
            }
        });


        // Lengths in this watcher are taken from the text captured in beforeTextChanged. overLimit
        // makes the length warning show once per crossing of getMaxInputLength. The red colour and
        // the flag are reset only when the length drops below it.
        inputEdit.addTextChangedListener(new TextWatcher() {

            private boolean overLimit;
            private CharSequence beforeChangeChar;

            @Override
            public void onTextChanged(final CharSequence text, int start,
                                      int before, int count) {
                // Called on every change, so the send button follows the current trimmed length.
                updateSendButton();

                // FAQ suggestions appear only in bot mode.
                if (!text.equals("") && !humanMode) {
                    showFaqSuggestions(beforeChangeChar.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start,
                                          int count, int after) {
                beforeChangeChar = charSequence;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (beforeChangeChar.length() > SdkSettings.getMaxInputLength()) {
                        if (!overLimit) {
                            DeviceUtil.showLengthWarning(getActivity());
                            inputEdit.setTextColor(Color.RED);
                            overLimit = true;
                        }
                    }
                    if (beforeChangeChar.length() < SdkSettings.getMaxInputLength()) {
                        overLimit = false;
                        inputEdit.setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Shows the conversation button, and also the red dot when a conversation is pending with
        // unread messages. Returning false leaves the message to the Handler's own handleMessage.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                btnConversation.setVisibility(View.VISIBLE);
                if (conversationPending && AppData.getInstance().getUnreadCount() > 0) {
                    redDotIcon.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        // Sets the starting state of the send button from whatever text is already in the box.
        updateSendButton();
    }

    /**
     * The button is enabled only when the trimmed length is between 1 and getMaxInputLength, and
     * is dimmed to alpha 80 when disabled. Example: "   " trims to 0 and disables it. The view
     * changes only when the state actually flips.
     */
    private void updateSendButton() {
        int inputCount = inputEdit.getText().toString().trim().length();
        if (inputCount == 0 || inputCount > SdkSettings.getMaxInputLength()) {
            if (sendButton.isEnabled()) {
                sendButton.setEnabled(false);
                sendButton.getBackground().setAlpha(80);
            } else {
                return;
            }
        } else {
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
                sendButton.getBackground().setAlpha(255);
            } else {
                return;
            }
        }
    }

    /**
     * Show types other than 0 and 3 start no connection here.
     */
    private void initByShowType() {
        if (showType == 0) {
            startChatWindow();
        } else if (showType == 3) {
            startHumanWindow();
        }
    }

    /**
     * Agent mode sends through sendAgentMessage. Bot mode uses ChatClient when it is enabled, and
     * the SendMessageRequest path otherwise. All three read the text from the input box.
     */
    private void onSendClick() {
        if (!sendButton.isEnabled())
            return;
        if (humanMode) {
            sendAgentMessage(false, "");
        } else {
            if (ChatClient.enabled) {
                sendChatMessage(false, "");
            } else {
                sendBotMessage(false, "");
            }
        }
    }

    /**
     * Runs on the UI thread because callers such as sendText may run elsewhere. It also closes the
     * FAQ list.
     */
    private void clearInput() {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        inputEdit.setText("");
                        faqListView.setVisibility(View.GONE);
                        faqItems.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing in agent mode so the bot list never replaces the conversation. Each call binds
     * a new adapter over messages and hides the reward icon.
     */
    private void refreshMessageList() {
        if (humanMode)
            return;
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rewardIcon.setVisibility(View.GONE);
                        messageList.setAdapter(new MessageListAdapter(getActivity(), messages));
                        messageList.setSelection(messages.size() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing outside agent mode. The reward icon is recalculated while an MQTT or socket
     * session is active, and the list is rebound only when it is not empty.
     */
    private void refreshConversationList() {
        if (!humanMode)
            return;
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MqttConnection.isSessionActive() || SocketClient.isSessionActive()) {
                            updateRewardIcon();
                        }
                        if (conversationItems != null && conversationItems.size() > 0) {
                            messageList.setAdapter(new MessageListAdapter(getActivity(), conversationItems));
                            messageList.setSelection(conversationItems.size() - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Needs more than one item. When the size still equals historyCount, nothing new has arrived
     * and the icon is hidden. Otherwise updateBotFlag scans from historyCount, or from 0 when it
     * is 0. Example: historyCount 4 and size 7 scan indices 4, 5 and 6. This method only ever
     * shows the icon; it never hides it after a scan.
     */
    private void updateRewardIcon() {
        int totalCount = conversationItems.size();
        if (totalCount > 1) {
            if (totalCount == historyCount) {
                noNewMessages = true;
            } else {
                noNewMessages = false;
            }

            if (noNewMessages) {
                rewardIcon.setVisibility(View.GONE);
            } else {
                if (historyCount > 0) {
                    for (int i = historyCount; i < totalCount; i++) {
                        updateBotFlag(i);
                    }
                } else {
                    for (int i = 0; i < totalCount; i++) {
                        updateBotFlag(i);
                    }
                }
                if (fromBot) {
                    rewardIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void showGotoElva() {
        // Shows the button through uiHandler after 1 ms. The red-dot check below therefore passes
        // only if the button was already visible and not animating.
        uiHandler.sendEmptyMessageDelayed(0, 1);
        btnConversation.setText(ResourceUtil.getResourceId(getContext(), "string", "goto_Elva"));
        if (conversationPending
                && AppData.getInstance().getUnreadCount() > 0
                && null == btnConversation.getAnimation()
                && btnConversation.getVisibility() == View.VISIBLE) {
            redDotIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also hides the red dot, which cannot be shown without the button.
     */
    private void hideGotoElva() {
        btnConversation.setVisibility(View.GONE);
        redDotIcon.setVisibility(View.GONE);
    }

    /**
     * When ChatClient is enabled it is started before ConnectTask(0) runs on its own thread.
     */
    public void startChatWindow() {
        if (ChatClient.enabled) {
            ChatClient.start();
        }
        new Thread(new ConnectTask(0), "\u7a97\u53e3\u4e00").start();
    }

    /**
     * Shows the album button and saves unreadCount before ConnectTask(3) starts the agent
     * connection.
     */
    public void startHumanWindow() {
        showAlbumButton();
        PreferenceUtil.putInt("unreadCount", unreadCount);
        new Thread(new ConnectTask(3), "\u7a97\u53e3\u4e00").start();
    }

    /**
     * Mode 0 is bot only and mode 3 is live chat with a pending conversation. Mode 1 is live chat,
     * unless a conversation is already open; then it makes the unread count at least 1 and calls
     * itself with 3. Any other value (2 in practice) is agent mode and resets unread to 0.
     * Example: setMode(1) with an open conversation and 0 unread sets unread to 1 and runs
     * updateRedDot(3) only once, because of the return.
     */
    public void setMode(int newMode) {
        if (getActivity() != null) {
            ResourceUtil.setLanguage(getActivity(),
                    DeviceUtil.getLocale(SdkSettings.getInstance().getLanguage()));
        }
        currentMode = newMode;
        if (newMode == 0) {
            humanMode = false;
            liveChatActive = false;
        } else if (newMode == 1) {
            if (AppData.getInstance().isConversationOpen()) {
                if (AppData.getInstance().getUnreadCount() == 0) {
                    AppData.getInstance().setUnreadCount(1);
                }
                setMode(3);
                return;
            } else {
                humanMode = false;
                liveChatActive = true;
            }
        } else if (newMode == 3) {
            humanMode = false;
            liveChatActive = true;
            conversationPending = true;
        } else {
            humanMode = true;
            liveChatActive = false;
            AppData.getInstance().setUnreadCount(0);
        }
        updateRedDot(newMode);
    }

    /**
     * The type argument is not used. data is posted on the UI thread as a type 0 entry from the
     * current user into the conversation list.
     */
    public void addConversationMessageAsync(int type, final Map<String, String> data) {
        final String userName = AppData.getInstance().getUserInfo().getUserName();
        final String userPic = AppData.getInstance().getUserInfo().getUserPic();
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addConversationMessage(userName, userPic, data, 0);
                }
            });
    }

    /**
     * Does nothing when offline. Otherwise it queues the history upload, then stores the current
     * conversation size as the start point for updateRewardIcon and clears the transfer-pending
     * flag.
     */
    public void sendHistory(int number, JSONArray array, String robotId) {
        if (!NetworkUtil.isNetworkAvailable(this.getActivity()))
            return;
        TaskExecutor.getInstance().execute(new HistoryRequest(number, array, robotId));
        historyCount = conversationItems.size();
        rewardIcon.setVisibility(View.GONE);
        AppData.getInstance().setTransferPending(false);
    }

    /**
     * Does nothing when offline. It records the text as the last non-preset text message (flag
     * "0"), echoes it into messages, queues the request, and then clears the input on the UI
     * thread.
     */
    public void sendText(String msg) {
        if (!NetworkUtil.isNetworkAvailable(this.getActivity()))
            return;
        SocketClient.lastMessagePreset = false;
        SocketClient.lastImageFlag = "0";
        SocketClient.lastMessage = msg;

        Map<String, String> message = new HashMap<String, String>();
        message.put("msg", msg);
        addUserMessage(AppData.getInstance().getUserInfo().getUserName(), AppData.getInstance().getUserInfo().getUserPic(), message, 0);

        TaskExecutor.getInstance().execute(new SendMessageRequest(msg, "0", false));

        clearInput();
        suggestions.clear();
        suggestionTags.clear();
    }


    /**
     * Updates only messages with a matching id that are still in status 1. An incoming status of 2
     * becomes 3, and any other value becomes 2; for example 1 gives 2, 2 gives 3 and 5 gives 2. A
     * non-empty errorMsg is attached as extra text.
     */
    public void updateMessageStatus(String id, int status, String errorMsg) {
        int count = messages.size();
        for (int i = 0; i < count; i++) {
            ChatMessage message = messages.get(i);
            if (id.equals(message.getId()) && 1 == message.getStatus()) {
                int newStatus = 2;
                if (2 == status) {
                    newStatus = 3;
                }
                message.setStatus(newStatus);
                if (errorMsg != null && !errorMsg.equals("")) {
                    message.setExtraFlag(1);
                    message.setExtraText(errorMsg);
                }
            }
        }
        refreshMessageList();
    }

    /**
     * Every conversation item in status 1 moves to 2. Text, and the message id with it, is
     * attached only when the text is non-empty.
     */
    public void onServerReply(String text, String messageId) {
        serverReplied = true;
        int size = conversationItems.size();
        for (int i = 0; i < size; i++) {
            ChatMessage item = conversationItems.get(i);
            if (1 == item.getStatus()) {
                item.setStatus(2);
                if (text != null && !text.equals("")) {
                    item.setExtraFlag(1);
                    item.setExtraText(text);
                    if (messageId != null && !messageId.equals("")) {
                        item.setExtraId(messageId);
                    }
                }
            }
        }
        refreshConversationList();
        // Once a transfer wait ends with no transfer pending, the screen goes back to bot mode.
        // setMode(1) must come before refreshMessageList, which does nothing while humanMode is
        // true.
        if (awaitingServer && !AppData.getInstance().isTransferPending()) {
            awaitingServer = false;
            setMode(1);
            refreshMessageList();
            setInputVisible(true);
        }
    }

    /**
     * Appends to the bot list and redraws. Callers pass type 0 for the user's own messages and 1
     * for bot lines.
     */
    public void addUserMessage(String userId, String userIcon, Map<String, String> message, int type) {
        messages.add(ChatUtil.buildMessage(userId, userIcon, message, type));
        refreshMessageList();
    }

    /**
     * Takes the current user's name and picture on the calling thread, then adds the entry on the
     * UI thread.
     */
    public void addUserMessageAsync(final Map<String, String> data) {
        final String userName = AppData.getInstance().getUserInfo().getUserName();
        final String userImg = AppData.getInstance().getUserInfo().getUserPic();
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addUserMessage(userName, userImg, data, 0);
                }
            });
    }

    /**
     * conversations is added to historyMessages right away on the calling thread. Only the message
     * is posted to the UI thread, as a type 1 entry from "Bot".
     */
    public void appendHistory(final Map<String, String> message,
                              ArrayList<ChatMessage> conversations) {
        if (conversations != null && conversations.size() > 0)
            historyMessages.addAll(conversations);
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addUserMessage("Bot", "", message, 1);
                }
            });
    }


    /**
     * Hides the goto button when offline, in mode 2, or without an MQTT or socket connection.
     * Otherwise it asks uiHandler to show the button while no reply has arrived or an agent is
     * online.
     */
    public void refreshOnlineState(final boolean onLine) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!onLine || currentMode == 2 || !(MqttConnection.connected || SocketClient.connected)) {
                            hideGotoElva();
                            return;
                        }
                        if (!serverReplied) {
                            uiHandler.sendEmptyMessageDelayed(0, 1);
                            return;
                        }
                        if (ChatUtil.isAgentOnline()) {
                            uiHandler.sendEmptyMessageDelayed(0, 1);
                            return;
                        }
                        hideGotoElva();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when offline, so the input box keeps its text. With isImage false, the input
     * text is echoed into the conversation list. With isImage true, the given string is sent with
     * imgFlag "1" and is not echoed. The request is a ConversationMessageRequest.
     */
    public void sendAgentMessage(boolean isImage, String content) {
        if (!NetworkUtil.isNetworkAvailable(this.getActivity()))
            return;
        UserInfo userInfo = AppData.getInstance().getUserInfo();
        Map<String, String> message = new HashMap<String, String>();
        String imgFlag = "0";
        if (!isImage) {
            if (inputEdit == null)
                return;
            content = inputEdit.getText().toString();
            inputEdit.setText("");
            suggestions.clear();
            suggestionTags.clear();
        } else {
            message.put("imgFlag", "1");
            imgFlag = "1";
        }
        message.put("msg", content);
        if (!isImage)
            addConversationMessage(userInfo.getUserName(), userInfo.getUserPic(), message, 0);
        if (this.getActivity() != null)
            DeviceUtil.hideKeyboard(this.getActivity());

        SocketClient.lastImageFlag = imgFlag;
        SocketClient.lastMessagePreset = false;
        SocketClient.lastMessage = content;


        TaskExecutor.getInstance().execute(new ConversationMessageRequest(content, imgFlag));
    }

    /**
     * Appends to the conversation list and redraws. User messages arrive here too, with type 0.
     */
    public void addConversationMessage(String fromName, String iconUrl, Map<String, String> message, int type) {
        conversationItems.add(ChatUtil.buildConversationMessage(fromName, iconUrl, message, type));
        refreshConversationList();
    }

    /**
     * Uses the "nickname" entry as the sender when present, otherwise an empty name, and adds the
     * message as type 1.
     */
    public void addAgentMessageAsync(final Map<String, String> data) {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = "";
                    if (data.containsKey("nickname")) {
                        name = data.get("nickname");
                    }
                    addConversationMessage(name, "", data, 1);
                }
            });
    }

    /**
     * On show, the album button appears only in agent mode and the voice button only when speech
     * is supported. Hiding also closes the keyboard and always hides voice and album.
     */
    public void setInputVisible(final boolean flag) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (flag) {
                        if (humanMode) {
                            showAlbumButton();
                        } else {
                            hideAlbumButton();
                        }
                        if (inputEdit.getVisibility() != View.VISIBLE)
                            inputEdit.setVisibility(View.VISIBLE);
                        if (sendButton.getVisibility() != View.VISIBLE)
                            sendButton.setVisibility(View.VISIBLE);
                        if (voiceEnabled && voiceButton.getVisibility() != View.VISIBLE)
                            voiceButton.setVisibility(View.VISIBLE);
                    } else {
                        DeviceUtil.hideKeyboard(getActivity());
                        if (inputEdit.getVisibility() != View.GONE)
                            inputEdit.setVisibility(View.GONE);
                        hideAlbumButton();
                        if (sendButton.getVisibility() != View.GONE)
                            sendButton.setVisibility(View.GONE);
                        if (voiceButton.getVisibility() != View.GONE)
                            voiceButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The same steps as sendAgentMessage, but the echo goes into the bot list, the FAQ list is
     * closed, and the request is a SendMessageRequest. The SocketClient fields are set before the
     * echo is added.
     */
    public void sendBotMessage(boolean isImage, String content) {
        if (!NetworkUtil.isNetworkAvailable(this.getActivity()))
            return;
        UserInfo userInfo = AppData.getInstance().getUserInfo();
        Map<String, String> message = new HashMap<String, String>();
        String imgFlag = "0";
        if (!isImage) {
            if (inputEdit == null)
                return;
            content = inputEdit.getText().toString();
            inputEdit.setText("");
            if (faqListView != null) {
                faqListView.setVisibility(View.GONE);
            }
            suggestions.clear();
            suggestionTags.clear();
        } else {
            message.put("imgFlag", "1");
            imgFlag = "1";
        }

        SocketClient.lastImageFlag = imgFlag;
        SocketClient.lastMessagePreset = false;
        SocketClient.lastMessage = content;

        message.put("msg", content);
        if (!isImage)
            addUserMessage(userInfo.getUserName(), userInfo.getUserPic(), message, 0);
        if (this.getActivity() != null)
            DeviceUtil.hideKeyboard(this.getActivity());
        TaskExecutor.getInstance().execute(new SendMessageRequest(content, imgFlag, false));
    }


    /**
     * Both flags are set at once on the calling thread. A type 10 placeholder in status 1 is added
     * on the UI thread, and onServerReply later moves it to status 2.
     */
    public void onTransferRequested() {
        AppData.getInstance().setTransferPending(true);
        awaitingServer = true;
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatMessage message = new ChatMessage();
                    message.setType(10);
                    message.setStatus(1);
                    conversationItems.add(message);
                    refreshConversationList();
                }
            });
    }

    /**
     * Marks the last message as preset and sends it without a local echo, after clearing the input
     * and the suggestions. Offline or without an input box, nothing happens.
     */
    public void sendPresetMessage(String candidateMessage) {
        if (!NetworkUtil.isNetworkAvailable(this.getActivity()))
            return;
        if (inputEdit == null)
            return;
        SocketClient.lastMessagePreset = true;
        SocketClient.lastImageFlag = "0";
        SocketClient.lastMessage = candidateMessage;
        inputEdit.setText("");
        suggestions.clear();
        suggestionTags.clear();
        if (this.getActivity() != null)
            DeviceUtil.hideKeyboard(this.getActivity());
        TaskExecutor.getInstance().execute(new SendMessageRequest(candidateMessage, "0", true));
    }

    /**
     * Splits on a literal "|" (escaped because split takes a regex). Each list is replaced only
     * when its string is non-empty, so null leaves the old values. split drops trailing empty
     * parts: "a|b|" gives two entries.
     */
    public void parseSuggestions(String suggestionText, String tagText) {
        if (suggestionText != null && !suggestionText.equals("")) {
            String[] parts = suggestionText.split("\\|");
            suggestions.clear();
            int len = parts.length;
            for (int i = 0; i < len; i++) {
                suggestions.add(parts[i]);
            }
        }
        if (tagText != null && !tagText.equals("")) {
            String[] parts = tagText.split("\\|");
            suggestionTags.clear();
            int len = parts.length;
            for (int i = 0; i < len; i++) {
                suggestionTags.add(parts[i]);
            }
        }
    }

    /**
     * Runs on the UI thread, so connection code can toggle the FAQ button.
     */
    public void setFaqVisible(final boolean showFaq) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (showFaq) {
                            faqButton.setVisibility(View.VISIBLE);
                        } else {
                            faqButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Echoes the text into the bot list and sends it through ChatClient. Unlike the request-based
     * senders, there is no network check.
     */
    public void sendAndLog(String subject) {
        Map<String, String> message = new HashMap<String, String>();
        message.put("msg", subject);
        addUserMessage(AppData.getInstance().getUserInfo().getUserName(), AppData.getInstance().getUserInfo().getUserPic(), message, 0);
        ChatClient.sendMessage(subject);
        suggestions.clear();
        suggestionTags.clear();
    }

    /**
     * Runs switchToHuman on the UI thread, then stores the last conversation item's timestamp as
     * the last-read time.
     */
    public void onReconnected() {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        switchToHuman();
                        if (conversationItems.size() > 0)
                            SdkSettings.getInstance().setLastReadTime(
                                    conversationItems.get(conversationItems.size() - 1).getTimeStamp());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Sends the image with the image flag set, through the sender for the current mode, on the UI
     * thread.
     */
    public void sendImage(final String image) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (humanMode) {
                            sendAgentMessage(true, image);
                        } else {
                            sendBotMessage(true, image);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when detached. In agent mode with needsReload set, it returns to the bot view
     * and shows the goto button without finishing the activity. Otherwise it queues a session-end
     * request (type 2 with trimmed history for agent mode, type 1 with the bot transcript for bot
     * mode), clears FragmentHolder and finishes the activity.
     */
    public void exitChat() {
        if (this.getActivity() != null) {
            if (humanMode) {
                sessionEnded = false;
                awaitingServer = false;
                if (needsReload) {
                    conversationShown = false;
                    inputEdit.setText("");
                    // Mode 1 must come before refreshMessageList and setInputVisible, because both
                    // check humanMode.
                    setMode(1);
                    refreshMessageList();
                    setInputVisible(true);
                    showType = 0;
                    showGotoElva();
                    return;
                } else {
                    TaskExecutor.getInstance().execute(new SessionEndRequest(2, "", null,
                            ChatUtil.trimList(historyMessages)));
                }
            } else {
                awaitingServer = false;
                String content = ConversationHelper.toContent(messages);
                SessionEndRequest feedback;
                // The filtered bot messages are attached only when ChatClient is enabled.
                if (ChatClient.enabled) {
                    feedback = new SessionEndRequest(1, content, ChatUtil.filterList(messages),
                            ChatUtil.trimList(historyMessages));
                } else {
                    feedback = new SessionEndRequest(1, content, null,
                            ChatUtil.trimList(historyMessages));
                }
                TaskExecutor.getInstance().execute(feedback);
            }
            FragmentHolder.setFragment(null);
            this.getActivity().finish();
        }
    }

    /**
     * Skipped entirely when sessionEnded is set. Otherwise it marks the conversation as read,
     * enters agent mode and uses up resumeLiveChat: a true value becomes needsReload, so the next
     * back press returns to the bot view.
     */
    public void restoreSession() {
        if (!sessionEnded) {
            if (conversationItems.size() > 0) {
                SdkSettings.getInstance().setLastReadTime(
                        conversationItems.get(conversationItems.size() - 1).getTimeStamp());
            }
            setMode(2);
            refreshConversationList();
            if (resumeLiveChat) {
                needsReload = true;
                resumeLiveChat = false;
            } else {
                needsReload = false;
            }
            conversationPending = false;
        }
    }

    public int getShowType() {
        return showType;
    }

    public void clearMessages() {
        if (conversationItems != null) {
            conversationItems.clear();
        }
    }

    public boolean isHumanMode() {
        return humanMode;
    }

    public void showLoading() {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void hideLoading() {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * resumeLiveChat copies ChatClient.enabled for restoreSession to use later. setMode(2) comes
     * before refreshConversationList, which does nothing unless humanMode is true.
     */
    private void switchToHuman() {
        PreferenceUtil.putInt("unreadCount", unreadCount);
        if (ChatClient.enabled) {
            resumeLiveChat = true;
        } else {
            resumeLiveChat = false;
        }
        showType = 3;
        showAlbumButton();
        setMode(2);
        refreshConversationList();
        needsReload = true;
        conversationPending = false;
    }

    /**
     * Always consumes the back press, leaving closing or going back to exitChat.
     */
    @Override
    public boolean onBackPressed() {
        exitChat();
        return true;
    }

    // Request code 1: picked image, 2: speech recognition result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // A picked image is passed on with code 3.
                    DeviceUtil.handleImageResult(getActivity(), result, 3);
                    break;
                case 2:
                    // Only the first recognised candidate is used. It is appended to the existing
                    // text and the cursor is moved to the end.
                    ArrayList<String> reply = result.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (reply != null && reply.size() > 0) {
                        StringBuffer buffer = new StringBuffer(inputEdit.getText().toString());
                        buffer.append(reply.get(0));
                        inputEdit.setText(buffer.toString());
                        inputEdit.setSelection(buffer.length());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the configured language again after every configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getActivity() != null) {
            ResourceUtil.setLanguage(this.getActivity(),
                    DeviceUtil.getLocale(SdkSettings.getInstance().getLanguage()));
        }
    }

    /**
     * Opens the agent conversation, closes the FAQ list and records that the conversation was
     * shown. The last-read time is updated only when a view was passed and the conversation is not
     * empty.
     */
    public void onConversationShowClick(View view) {
        showType = 3;
        switchToHuman();
        ChatUtil.handleViewClick(view);
        faqListView.setVisibility(View.GONE);
        conversationShown = true;
        if (view != null && conversationItems.size() > 0) {
            SdkSettings.getInstance().setLastReadTime(
                    conversationItems.get(conversationItems.size() - 1).getTimeStamp());
        }
    }

    /**
     * Arguments are read here, before the view exists, so UserInfo is filled before onViewCreated
     * starts the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On each touch-down the keyboard is hidden when DeviceUtil decides the touch fell outside
        // the focused view.
        OPActivity.TouchListener listener = new OPActivity.TouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    if (getActivity() != null) {
                        View v = getActivity().getCurrentFocus();
                        if (DeviceUtil.shouldHideKeyboard(v, event)) {
                            DeviceUtil.hideKeyboard(getActivity());
                        }
                    }
                }
            }
        };
        // Casts the host to OPActivity, so only that activity can host this fragment.
        if (this.getActivity() != null)
            ((OPActivity) this.getActivity()).setTouchListener(listener);

        // Returns the existing root view when there is one, and onViewCreated then skips
        // initialisation.
        if (rootView == null) {
            return inflater.inflate(ResourceUtil.getResourceId(this.getActivity(), "layout",
                    "ab__main_message_fragment"), container, false);
        } else {
            return rootView;
        }
    }

    /**
     * Resets the static connection flags and the ConversationHelper ids to "0" so a new instance
     * starts disconnected. It then queues a type 2 session-end request built from the trimmed bot
     * messages.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MqttConnection.connected = false;
        SocketClient.connected = false;
        NetworkUtil.setConnected(false);
        ChatClient.running = false;
        historyMessages.clear();
        conversationItems.clear();
        ConversationHelper.currentTicketId = "0";
        ConversationHelper.currentFaqId = "0";
        ConversationHelper.currentSectionId = "0";
        TaskExecutor.getInstance().execute(new SessionEndRequest(2, "", null, ChatUtil.trimList(messages)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConversationHelper.currentTicketId = "0";
        ConversationHelper.currentFaqId = "0";
        ConversationHelper.currentSectionId = "0";
    }

    /**
     * Unregisters the receiver that onResume registered on the application context.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.getActivity() != null) {
            getActivity().getApplicationContext().unregisterReceiver(
                    networkReceiver);
        }
    }

    /**
     * Registers this fragment again, then shows the online state only when ConversationState is
     * enabled, live chat or an agent is available, and a connection exists; the new-message count
     * is reset only in that case. The same NetworkReceiver instance is reused across resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentHolder.setFragment(this);
        if (ConversationState.enabled
                && (liveChatActive || ChatUtil.isAgentOnline())
                && (MqttConnection.connected || SocketClient.connected)) {
            ConversationState.newMessageCount = 0;
            refreshOnlineState(true);
        } else {
            refreshOnlineState(false);
        }
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (getActivity() != null) {
            getActivity().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * The rootView guard means initialisation runs once. The order matters: rootView before
     * bindViews, views before listeners, listeners (which create uiHandler) before the connection
     * starts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.rootView != null) {
            return;
        }
        rootView = view;
        initSdk();
        bindViews();
        setupListeners();
        initByShowType();
    }

}
