/*
 * Builds the window's root stack of tool bar, content panel and a hidden message pane. It
 * registers each one with EffectHost and hands the message pane to AlertDialogs, which must happen
 * before any dialog is requested. If the session holds a non-empty initial value, that value is
 * shown straight away as an information dialog.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.store.SessionHolder;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class MainPane extends StackPane {

    private ToolBar toolBar;
    private ContentPanel contentPanel;
    private MessagePane messagePane;
    private Localizer messages = Localizer.forClass(MainPane.class);

    public MainPane() {

        EffectHost.setHeaderPane(this);

        setId("root");

        toolBar = new ToolBar();
        contentPanel = new ContentPanel();
        messagePane = new MessagePane(this);
        AlertDialogs.initialize(messagePane);

        EffectHost.setMainPane(toolBar);
        EffectHost.setModalDimmer(contentPanel);
        EffectHost.setMessageDialog(messagePane);

        // The message pane is added last, so it is drawn above the other two children.
        getChildren().addAll(new Node[]{toolBar, contentPanel, messagePane});

        showInitialMessage();
    }

    private void showInitialMessage() {
        String initialValue = SessionHolder.getInitialValue();
        // An empty initial value means there is nothing to announce, and the pane stays hidden.
        if (!initialValue.equals("")) {
            AlertDialogs.setMessageText(messages.getMessage("discover.window.title"));
            AlertDialogs.showInfo(initialValue);
        }

    }

}
