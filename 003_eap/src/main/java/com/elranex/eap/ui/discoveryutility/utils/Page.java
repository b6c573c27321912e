/*
 * Static JavaFX helpers that attach handlers or listeners to existing nodes: cap a text field's
 * length, request focus later, enable a node only when all given fields have text, disable a
 * table's header row, and drag a pane by a handle node. Each call keeps its own state inside the
 * handlers it registers. focusNode and forbidTableReorder defer their work with Platform.runLater.
 * makeDraggable's two mouse handlers share one DragContext, so the press handler must run before
 * the drag handler.
 */
package com.elranex.eap.ui.discoveryutility.utils;

import com.elranex.eap.ui.discoveryutility.frame.EffectHost;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class Page {
    /**
     * Not used by limitTextField; each field passed to it keeps its own last text whose length was
     * exactly the limit.
     */
    private static String textFiledString = "";

    /**
     * 限制 {@link TextField} 的长度
     *
     * @param textField    目标输入框
     * @param limitLength  限制长度
     */
    public static void limitTextField(
            final TextField textField, 
            final int limitLength) 
    {
	// A null field registers nothing.
	if (null == textField) {
            return;
        }

        // The length check runs on every input event delivered to the field, so an over-long text
        // is replaced at the next such event.
        textField.addEventHandler(InputEvent.ANY, new EventHandler<InputEvent>() {
            // Per-field memory of the last text exactly limitLength long; it starts empty, so text
            // that jumps past the limit before ever matching it is cleared.
            private String limitedText = "";

            @Override
            public void handle(InputEvent event) {
                String text = textField.getText();
                if(text == null) {
                    return;
                }
                int len = text.length();
                if(len == limitLength) {
                    limitedText = text;
                }
                // Example: limit 3, "abc" is stored; "abcd" is then swapped back to "abc".
                if (len > limitLength) {
                    textField.replaceText(0, len, limitedText);
                } 
            }
        });
    }   
    
    /**
     * 聚焦于 {@link Node}
     *
     * @param node 目标节点
     */
    public static void focusNode(
            final Node node) 
    {
        // The request runs later on the FX thread, after the current event handling ends.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                node.requestFocus();
            }
        });
    }    
    
    /**
     * 当 {@code triggerField} 全部不为空时，取消禁用 {@code listeningNode}
     *
     * @param listeningNode 监听节点
     * @param triggerField  需要监听的输入框，当全部不为空时，取消禁用 {@code listeningNode}
     */
    public static void disableWhileAnyFieldNull(
            final Node listeningNode,
            final TextField... triggerField) 
    {            
        // One listener serves every field, and each change rescans all of them.
        ChangeListener<String> textListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, 
                    String oldValue, 
                    String newValue) 
            {
                // Ends true when any field is null or empty; with no fields it stays false and the
                // node is enabled.
                boolean isDisable = false;
                for (TextField field : triggerField) {
                    isDisable = isDisable 
                            || null == field.getText()
                            || field.getText().isEmpty();
                }
                listeningNode.setDisable(isDisable);
            }
        };
                    
        // The node's disabled state is only set once some field's text changes.
        for (TextField field : triggerField) {
            field.textProperty().addListener(textListener);
        }
    }  
       
    /**
     * 隐藏表格列头的顺序变化功能
     * 
     * 注意：
     * 在 {@link Platform#runLater} 中查找列头节点，否则在渲染未完成前可能会找不到指定的 node
     *
     * @param tableView 需要隐藏表格列头的顺序变化功能的表格节点
     */
    public static void forbidTableReorder(final TableView<?> tableView) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Looks up the first node matching the TableHeaderRow type selector; it is null
                // while the header is not yet built.
                Node node = tableView.lookup("TableHeaderRow");
                if (node != null) {
                    node.setDisable(true);
                }                
            }
        });
    }
    
    /**
     * 将 {@code target} 作为可拖动节点，拖动 {@code parent}
     * 
     * @param target 可拖动节点
     * @param parent 被拖动节点
     */
    public static void makeDraggable(
            final Node target,
            final Pane parent) 
    {
        // One context per call, shared by the press and drag handlers below.
        final DragContext context = new DragContext();

        target.setOnMousePressed(new EventHandler<MouseEvent>() {
            
            @Override
            public void handle(MouseEvent event) {
                // Scene coordinates, so the delta does not depend on the handle's own position.
                context.mousePosition.set(new Point2D(event.getSceneX(), event.getSceneY()));
            }
        });

        target.setOnMouseDragged(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Delta from the last recorded point; pressing at x 100 and dragging to 110 moves
                // the pane right by 10.
                double deltaX = event.getSceneX() - context.mousePosition.get().getX();
                double deltaY = event.getSceneY() - context.mousePosition.get().getY();
                double newLayoutX = parent.getLayoutX() + deltaX;
                double newLayoutY = parent.getLayoutY() + deltaY;
                
                // The drag bounds come from the header pane's current size, read on every drag
                // event.
                double rootPaneWidth = EffectHost.getHeaderPane().getWidth();
                double rootPaneHeight = EffectHost.getHeaderPane().getHeight();
                
                // 允许拖出根面板右侧和下侧边界最多 300
                if (newLayoutX >= 0 && newLayoutX <= rootPaneWidth - parent.getWidth() + 300) {
                    parent.setLayoutX(newLayoutX);
                }
                
                // Each axis is checked on its own; with height 600 and pane height 200, y may
                // range from 0 to 700.
                if (newLayoutY >= 0 && newLayoutY <= rootPaneHeight - parent.getHeight() + 300) {
                    parent.setLayoutY(newLayoutY);
                }

                // Updated even when a move was rejected, so a blocked step is dropped rather than
                // added to the next one.
                context.mousePosition.set(new Point2D(event.getSceneX(), event.getSceneY()));
            }
        });
    }

    /**
     * Holds the position in a property because the anonymous handlers can only read the final
     * context, not reassign it.
     */
    private static final class DragContext {
        // 鼠标的位置
        public ObjectProperty<Point2D> mousePosition = new SimpleObjectProperty<Point2D>();
    }
}
