/*
 * Drives the access-point discovery table. On creation it wires a checkbox column and a
 * manage-button column, then fills the table from ApUtils.filterAps using the stored filter,
 * swapping in placeholder rows and a different node id when the result is empty. Pressing Enter in
 * the search field re-runs the filter only when ApUtils reports a change, and losing focus puts
 * the stored filter back into the field. Height changes feed updateColumnWidths, which rebinds
 * column widths depending on whether the rows overflow. Selection is kept on the row models and in
 * ApRepository; the select-all and batch actions read it, and the batch and manage actions open
 * modal pages through EffectHost.
 */
package com.elranex.eap.ui.discoveryutility.controller;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;
import com.elranex.eap.ui.discoveryutility.store.ApUtils;
import com.elranex.eap.ui.discoveryutility.util.FieldBinder;
import com.elranex.eap.ui.discoveryutility.frame.AlertDialogs;
import com.elranex.eap.ui.discoveryutility.frame.EffectHost;
import com.elranex.eap.ui.discoveryutility.frame.page.BatchSettingPage;
import com.elranex.eap.ui.discoveryutility.frame.page.SettingPage;
import com.elranex.eap.ui.discoveryutility.model.APModel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DiscoveryController implements Controller {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Package-private so SettingButtonTableCell can read the manage-button label from it.
     */
    final Localizer messages = Localizer.forClass(DiscoveryController.class);

    /**
     * Row and header heights feed only the overflow estimate in updateColumnWidths.
     */
    private static final int ROW_HEIGHT = 32;
    private static final int HEADER_HEIGHT = 26;

    /**
     * Package-private because both nested cell classes read rows from its items by cell index.
     */
    @FXML
    TableView<APModel> apTable;

    @FXML
    private TableColumn<APModel, Object> colSel;
    @FXML
    private TableColumn<APModel, String> colMac;
    @FXML
    private TableColumn<APModel, String> colIp;
    @FXML
    private TableColumn<APModel, String> colModel;
    @FXML
    private TableColumn<APModel, String> colVersion;
    @FXML
    private TableColumn<APModel, String> colStatus;
    @FXML
    private TableColumn<APModel, String> colSetting;

    @FXML
    private Button selectAll;
    @FXML
    private Button batchSetting;

    @FXML
    Label totalAp;

    @FXML
    private TitledPane discoveryTitledPane;

    @FXML
    TextField searcher;

    /**
     * ap列表
     */
    ObservableList<APModel> apList;

    /**
     * 用于占位的空对象
     */
    private static final String EMPTY_TEXT = "";

    /**
     * The id is set before initTable, which replaces it with the table id and queues the first
     * data load.
     */
    @Override
    public void onCreate() {
        discoveryTitledPane.setId("page-discovery");
        initTable();

        //搜索查询操作
        searcher.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Other keys only edit the text; the filter is applied on Enter alone.
                if (event.getCode() == KeyCode.ENTER) {
                    // 提交查询
                    String s = searcher.getText().trim();

                    // 过滤相同查询
                    if (ApUtils.isFilterChanged(s)) {
                        apList = ApUtils.filterAps(s);

                        // apList keeps the empty result, so the total label below reports 0 even
                        // though the table shows placeholder rows.
                        if (apList.isEmpty()) {
                            apTable.setId("null-discovery-table");
                            apTable.setItems(ApRepository.getPlaceholderAps());
                        } else {
                            apTable.setId("discovery-table");
                            apTable.setItems(apList);
                        }
                        // Recomputed here because the height listener fires only when the height
                        // changes, but the item count, and with it the overflow decision, has just
                        // changed.
                        updateColumnWidths(apTable.getPrefHeight());
                        totalAp.setText(messages.getMessage("discover.label.totalAp") + apList.size());
                    }
                }
            }
        });

        // When focus is lost, the field goes back to the last committed filter from
        // ApUtils.getFilter, so text typed without pressing Enter is dropped.
        searcher.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                //lose focus
                if (oldValue && !newValue) {
                    searcher.setText(ApUtils.getFilter());
                }

                if (!searcher.isFocused() && searcher.getText() == EMPTY_TEXT) {
                    searcher.setText(EMPTY_TEXT);
                }
            }
        });
    }

    /**
     * table的一些前置操作，以便生成单元格和配置table
     */
    private void initTable() {
        apTable.setId("discovery-table");
        // An empty label replaces the default placeholder that JavaFX shows when the items list is
        // empty.
        apTable.setPlaceholder(new Label(EMPTY_TEXT));
        // PropertyValueFactory reads the model's selected property; SelectCheckBoxTableCell binds
        // its checkbox to it only when that value is a BooleanProperty.
        colSel.setCellValueFactory(new PropertyValueFactory<>("selected"));
        colSel.setCellFactory(new Callback<TableColumn<APModel, Object>, TableCell<APModel, Object>>() {
            @Override
            public TableCell<APModel, Object> call(TableColumn<APModel, Object> param) {
                // Each cell holds the controller so it can reach apTable's items by row index.
                return new SelectCheckBoxTableCell<>(DiscoveryController.this);
            }
        });

        colMac.setCellValueFactory(new PropertyValueFactory<APModel, String>("mac"));
        colIp.setCellValueFactory(new PropertyValueFactory<APModel, String>("ip"));
        colModel.setCellValueFactory(new PropertyValueFactory<APModel, String>("model"));
        colVersion.setCellValueFactory(new PropertyValueFactory<APModel, String>("version"));
        colStatus.setCellValueFactory(new PropertyValueFactory<APModel, String>("status"));
        // SettingButtonTableCell hides its button when this string value is empty, which is how
        // placeholder rows lose the button.
        colSetting.setCellValueFactory(new PropertyValueFactory<APModel, String>("settingButton"));
        colSetting.setCellFactory(new Callback<TableColumn<APModel, String>, TableCell<APModel, String>>() {
            @Override
            public TableCell<APModel, String> call(TableColumn<APModel, String> param) {
                return new SettingButtonTableCell(DiscoveryController.this);
            }
        });

        //监听高度变化修改表格高度
        EffectHost.getHeaderPane().heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                double height = newValue.doubleValue() - 170;
                apTable.setPrefHeight(height);
            }
        });

        // Any change in actual table height rechecks overflow and rebinds the column widths.
        apTable.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                double height = newValue.doubleValue();
                updateColumnWidths(height);
            }
        });
        FieldBinder.hideTableHeader(apTable);
        configureApTable();
    }

    /**
     * 对表格进行初步的配置，这里包括一些联动操作，文本设置等
     */
    public void configureApTable() {
        // The load is queued with Platform.runLater, so the table is still empty when initTable
        // returns and is filled on a later FX event cycle.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Uses the stored filter, so the table opens with the last submitted search
                // applied.
                apList = ApUtils.filterAps(ApUtils.getFilter());
                if (apList.isEmpty()) {
                    apTable.setId("null-discovery-table");
                    apTable.setItems(ApRepository.getPlaceholderAps());
                } else {
                    apTable.setId("discovery-table");
                    apTable.setItems(apList);
                }
                totalAp.setText(messages.getMessage("discover.label.totalAp") + apList.size());
                updateColumnWidths(apTable.getPrefHeight());
            }
        });
    }

    /**
     * 监听表高度修改列宽以及触发滚动条操作
     *
     * @param height 高度
     */
    private void updateColumnWidths(double height) {
        // Column widths are bound to the table width rather than set once, so later width changes
        // resize the columns without calling this again; calling bind on a bound property replaces
        // the old binding.
        boolean hasScroll;
        // With no items list there are no rows to overflow.
        if (apTable.getItems() == null) {
            hasScroll = false;
        } else {
            int rowNum = apTable.getItems().size();
            // (rowNum + 1) / 2 is integer division, adding half the row count rounded up. Example:
            // 10 rows give 320 + 26 + 5 + 1 = 352, so a height of 300 takes the scroll branch and
            // 400 does not. Placeholder rows count here too.
            hasScroll = rowNum * ROW_HEIGHT + HEADER_HEIGHT + (rowNum + 1) / 2 + 1 > height;
        }
        if (hasScroll) {
            // The scroll branch subtracts 58 from the table width before dividing; the other
            // branch subtracts 40 and then a further 0.5 per column.
            colMac.prefWidthProperty().bind(apTable.widthProperty().subtract(58).divide(5.555555555555555));
            colIp.prefWidthProperty().bind(apTable.widthProperty().subtract(58).divide(5.88235294117647));
            colModel.prefWidthProperty().bind(apTable.widthProperty().subtract(58).divide(6.25));
            colVersion.prefWidthProperty().bind(apTable.widthProperty().subtract(58).divide(5.2631578947368425));
            colStatus.prefWidthProperty().bind(apTable.widthProperty().subtract(58).divide(7.142857142857142));
            colSetting.prefWidthProperty().bind(apTable.widthProperty().subtract(58).divide(6.25));
        } else {
            colMac.prefWidthProperty().bind(apTable.widthProperty().subtract(40).divide(5.555555555555555).subtract(0.5));
            colIp.prefWidthProperty().bind(apTable.widthProperty().subtract(40).divide(5.88235294117647).subtract(0.5));
            colModel.prefWidthProperty().bind(apTable.widthProperty().subtract(40).divide(6.25).subtract(0.5));
            colVersion.prefWidthProperty().bind(apTable.widthProperty().subtract(40).divide(5.2631578947368425).subtract(0.5));
            colStatus.prefWidthProperty().bind(apTable.widthProperty().subtract(40).divide(7.142857142857142).subtract(0.5));
            colSetting.prefWidthProperty().bind(apTable.widthProperty().subtract(40).divide(6.25).subtract(0.5));
        }
    }

    /**
     * 对表内的复选框做单行的设置
     */
    static class SelectCheckBoxTableCell<S, T> extends TableCell<S, T> {
        /**
         * A single checkbox is reused as the cell is recycled for different rows.
         */
        final CheckBox checkBox = new CheckBox();
        /**
         * Holds the row property the checkbox is bound to, so it can be unbound before binding the
         * next row; otherwise the checkbox would stay linked to the previous row's selection.
         */
        private ObservableValue<T> boundValue;
        final DiscoveryController controller;

        public SelectCheckBoxTableCell(DiscoveryController controller) {
            this.controller = controller;
            checkBox.setAlignment(Pos.CENTER);
            setAlignment(Pos.CENTER);
            setGraphic(checkBox);

            // getIndex gives the row this cell shows when clicked; the model is updated first and
            // then passed to ApRepository.updateSelection.
            checkBox.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    int index = getIndex();
                    APModel rowData = controller.apTable.getItems().get(index);
                    if (checkBox.isSelected()) {
                        rowData.setSelected(true);
                    } else {
                        rowData.setSelected(false);
                    }
                    ApRepository.updateSelection(rowData);
                }
            });
        }

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // When there are no items at all, the cell shows nothing.
            if (controller.apTable.getItems().isEmpty()) {
                setGraphic(null);
                setText(null);
                return;
            }
            // Placeholder rows are recognised by an empty MAC, and only the first row is tested,
            // so the whole table is treated as placeholders when that row's MAC is empty.
            APModel apModel = controller.apTable.getItems().get(0);
            if (!empty && !apModel.getMac().equals(EMPTY_TEXT)) {
                setGraphic(checkBox);
                if (boundValue instanceof BooleanProperty) {
                    checkBox.selectedProperty().unbindBidirectional((BooleanProperty) boundValue);
                }

                // The column's cell value factory returns the row's selected property, which is
                // bound in both directions so model changes from select-all show up in the
                // checkbox.
                boundValue = getTableColumn().getCellObservableValue(getIndex());
                if (boundValue instanceof BooleanProperty) {
                    checkBox.selectedProperty().bindBidirectional((BooleanProperty) boundValue);
                }
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * 对表内的管理按钮做单行的设置
     */
    static class SettingButtonTableCell extends TableCell<APModel, String> {
        private final Button button;
        final DiscoveryController controller;

        public SettingButtonTableCell(DiscoveryController controller) {
            this.controller = controller;
            // One button per cell, labelled from the g.manage message.
            button = new Button(controller.messages.getMessage("g.manage"));
            setAlignment(Pos.CENTER);
            setGraphic(button);

            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The row is looked up by the cell's index when clicked, so a recycled cell
                    // opens the page for the row it currently shows.
                    APModel rowData = controller.apTable.getItems().get(getIndex());
                    controller.openSettingPage(rowData);
                }
            });
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // The empty check comes first, so item is read only for non-empty cells.
            if (empty || item.equals(EMPTY_TEXT)) {
                setGraphic(null);
            } else {
                setGraphic(button);
            }
        }
    }

    /**
     * 初始化单独管理界面
     *
     * @param row ap数据对象
     */
    private void openSettingPage(APModel row) {
        // The page receives the row model itself and is shown as a modal over a fading dimmer.
        SettingPage settingPage = new SettingPage(row);
        EffectHost.getModalDimmer().showWithFade(settingPage);
    }

    /**
     * 当点击一键配置时触发事件
     */
    @FXML
    public void batchSettingFired(ActionEvent actionEvent) {
        // The loop count comes from a fresh ApUtils.filterAps with the stored filter, while the
        // rows themselves are read from apTable's items.
        boolean hasSelected = false;
        ObservableList<APModel> observableList = ApUtils.filterAps(ApUtils.getFilter());
        List<APModel> selectedList = new ArrayList<APModel>();
        if (!CollectionUtils.isEmpty(observableList)) {
            int size = observableList.size();
            for (int i = 0; i < size; i++) {
                APModel ap = apTable.getItems().get(i);
                // Placeholder rows have an empty MAC and are never collected.
                if (ap.getMac().equals(EMPTY_TEXT)) {
                    continue;
                }
                if (ap.getSelected()) {
                    hasSelected = true;
                    selectedList.add(ap);
                }
            }
        }

        // With nothing selected, an error dialog is shown, its title set before showError, and no
        // page opens.
        if (!hasSelected) {
            AlertDialogs.setMessageText(messages.getMessage("discover.window.title"));
            AlertDialogs.showError(messages.getMessage("g.error.selectAp"));
            return;
        }

        BatchSettingPage batchSettingPage = new BatchSettingPage(selectedList);
        EffectHost.getModalDimmer().showWithFade(batchSettingPage);
    }

    /**
     * 当点击全选时触发事件
     */
    @FXML
    public void selectAllFired(ActionEvent actionEvent) {
        // Acts as a toggle: if every non-placeholder row is selected, all are cleared; otherwise
        // all are selected. Example: 3 real rows with 2 selected selects all three, and a second
        // click clears all three. With no items selectAll stays true and the clearing loop runs
        // over nothing.
        boolean selectAll = true;
        ObservableList<APModel> observableList = apTable.getItems();
        if (!CollectionUtils.isEmpty(observableList)) {
            int size = observableList.size();
            for (int i = 0; i < size; i++) {
                APModel apModel = apTable.getItems().get(i);
                // The first unselected real row settles the result, so the scan stops there.
                if (!apModel.getMac().equals(EMPTY_TEXT) && !apModel.getSelected()) {
                    selectAll = false;
                    break;
                }
            }
        }

        if (!selectAll) {
            for (int i = 0; i < observableList.size(); i++) {
                APModel apModel = apTable.getItems().get(i);
                if (!apModel.getMac().equals(EMPTY_TEXT)) {
                    apModel.setSelected(true);
                    // The repository copy is found by MAC and set directly, rather than through
                    // ApRepository.updateSelection as the checkbox handler does.
                    ApRepository.getAp(apModel.getMac()).setSelected(true);
                }
            }
        } else {
            for (int i = 0; i < observableList.size(); i++) {
                APModel apModel = apTable.getItems().get(i);
                if (!apModel.getMac().equals(EMPTY_TEXT)) {
                    // Clearing updates both the row model and the repository copy, the same pair
                    // the select branch writes.
                    apModel.setSelected(false);
                    ApRepository.getAp(apModel.getMac()).setSelected(false);
                }
            }
        }
    }
}
