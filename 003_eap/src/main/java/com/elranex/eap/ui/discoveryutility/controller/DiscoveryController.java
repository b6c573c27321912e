/*
 * Drives the AP discovery table. onCreate sets up the columns, the resize listeners and the
 * search-box handlers, and configureApTable then fills the table from FilterHandle using the last
 * search key. When the filtered list is empty, the table shows DiscoveredAPContext's one-row
 * placeholder and switches its id so CSS can style it; code that handles rows skips that row by
 * its empty MAC or empty button text. Column widths are bound to fixed shares of the table width,
 * with a wider margin when the row count suggests a vertical scroll bar. Check-box cells write the
 * selected flag to the row model and to DiscoveredAPContext; the select-all and batch buttons read
 * those flags.
 */
package com.elranex.eap.ui.discoveryutility.controller;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.context.FilterHandle;
import com.elranex.eap.ui.discoveryutility.frame.FrameContext;
import com.elranex.eap.ui.discoveryutility.frame.Msg;
import com.elranex.eap.ui.discoveryutility.frame.page.BatchSettingPage;
import com.elranex.eap.ui.discoveryutility.frame.page.SettingPage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.utils.Page;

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

/**
 * 发现AP页面，与之关联有ap管理页面、批量配置页面；
 * 状态栏有AP数量；
 * 搜索框提供AP过滤；
 */
public class DiscoveryController implements Controller {
    
    //日志对象
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * Supplies the localized texts: the AP count label, the error pop-up and the manage button
     * caption.
     */
    private final Localizer messages = Localizer.forClass(DiscoveryController.class);
    
    // 表格中每一行的高度
    private static final int TABLE_CELL_HEIGHT = 32;
    
    // 表格中header的高度
    private static final int TABLE_HEADER_HEIGHT = 26;
    
    //数据表格
    @FXML
    private TableView<APModel> apTable;
    
    /**
     * Check-box column bound to each AP's "selected" property; its cells are
     * SelectCheckBoxTableCell.
     */
    @FXML
    private TableColumn<APModel, Object> colSel;
    
    //列：AP mac地址
    @FXML
    private TableColumn<APModel, String> colMac;
    
    //列：AP 内网IP
    @FXML
    private TableColumn<APModel, String> colIp;
    
    //列：AP显示型号
    @FXML
    private TableColumn<APModel, String> colModel;
    
    //列：AP版本信息
    @FXML
    private TableColumn<APModel, String> colVersion;
    
    //列：AP 状态信息
    @FXML
    private TableColumn<APModel, String> colStatus;
    
    // 列：AP 管理按钮
    @FXML
    private TableColumn<APModel, String> colSetting;
    
    //按钮：选择所有AP
    @FXML
    private Button selectAll;
    
    //按钮：批量配置
    @FXML
    private Button batchSetting;
    
    //状态信息：总共AP数量
    @FXML
    private Label totalAp;
    
    //容器：AP发现页面容器
    @FXML
    private TitledPane discoveryTitledPane;
    
    //文本输入：搜索框
    @FXML
    private TextField searcher;
    
    /**
     * The filtered list last put into the table; both the search handler and configureApTable
     * replace it.
     */
    ObservableList<APModel> content;
    
    /**
     * 事件入口：初始化表格，挂载响应事件
     */
    @Override
    public void onCreate() {
        
        // 设置页面id
        discoveryTitledPane.setId("page-discovery");
        
        // 初始化表格
        apTableInit();
        
        // 搜索框监听键盘事件
        searcher.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            
            @Override
            public void handle(KeyEvent event) {
                KeyCode keyCode = event.getCode();
                // Only Enter applies a search, and the table is rebuilt only when
                // FilterHandle.isSearchKeyChanged reports the key as new.
                if (keyCode == KeyCode.ENTER) {
                    // 新key
                    String searchKey = searcher.getText().trim();
                    // 搜索key值发生变化
                    if (FilterHandle.isSearchKeyChanged(searchKey)) {
                        // 获取ap过滤内容
                        content = FilterHandle.getFilterList(searchKey);
                        // 内容为空时，显示空白列表页面
                        if (content.isEmpty()) {
                            // The placeholder list has one row, but the count label still shows
                            // content.size(), which is 0.
                            apTable.setId("null-discovery-table");
                            apTable.setItems(DiscoveredAPContext.getNullList());
                        } else {
                            apTable.setId("discovery-table");
                            apTable.setItems(content);
                        }
                        // 搜索后调整列宽自适应
                        adjustColumnWidth(apTable.getPrefHeight());
                        // 显示过滤后的ap数
                        totalAp.setText(messages.getMessage("discover.label.totalAp") + content.size());
                    }
                }
            }
        });
        
        // 搜索框失去焦点恢复原样
        searcher.focusedProperty().addListener(new ChangeListener<Boolean>() {
            
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldValue, Boolean newValue) {
                // On losing focus (true to false), the box goes back to the last applied key,
                // dropping text that was typed but never submitted with Enter.
                if (oldValue && !newValue) {
                    searcher.setText(FilterHandle.getOldSearchKey());
                }
            }
        });
        
    }
    
    /**
     * 初始化数据表格：挂载响应事件
     */
    @SuppressWarnings("unchecked")
    private void apTableInit() {
        
        // 未发现AP时显示ID：null-discovery-table，使用二者在css中区分样式
        apTable.setId("discovery-table");
        
        // 占位符为空label
        apTable.setPlaceholder(new Label(""));
        
        // 绑定每列數據
        colSel.setCellValueFactory(new PropertyValueFactory<APModel, Object>("selected"));
        
        // 为选择列添加复选框
        colSel.setCellFactory(new Callback<TableColumn<APModel, Object>, TableCell<APModel, Object>>() {
            
            @Override
            public TableCell<APModel, Object> call(TableColumn<APModel, Object> param) {
                // The table creates cells as it needs them and reuses them for different rows,
                // which is why updateItem rebinds the box.
                return new SelectCheckBoxTableCell<APModel, Object>();
            }
        });
        
        // 绑定每列的属性值
        colMac.setCellValueFactory(new PropertyValueFactory<APModel, String>("mac"));
        // PropertyValueFactory finds each value by property name on APModel, through an
        // xxxProperty() method or a getXxx() getter.
        colIp.setCellValueFactory(new PropertyValueFactory<APModel, String>("ip"));
        colModel.setCellValueFactory(new PropertyValueFactory<APModel, String>("model"));
        colVersion.setCellValueFactory(new PropertyValueFactory<APModel, String>("version"));
        colStatus.setCellValueFactory(new PropertyValueFactory<APModel, String>("status"));
        
        //把管理值映射到manage列
        colSetting.setCellValueFactory(new PropertyValueFactory<APModel, String>("settingButton"));
        
        //为Manage列添加控件
        colSetting.setCellFactory(new Callback<TableColumn<APModel, String>, TableCell<APModel, String>>() {
            
            @Override
            public TableCell<APModel, String> call(TableColumn<APModel, String> param) {
                return new SettingButtonTableCell();
            }
        });
        
        // 当窗口高度变化时，调整表格高度
        FrameContext.getDiscoveryPage().heightProperty().addListener(new ChangeListener<Number>() {
            
            @Override
            public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
                //页面高度减去表格以外的固定空间高度170
                double tableHeight = arg2.doubleValue() - 170;
                // For example, a page height of 600 gives a preferred table height of 430; the new
                // height then fires the table-height listener below.
                apTable.setPrefHeight(tableHeight);
            }
            
        });
        
        // 当表格高度变化时，调整表格列宽自适应，出现滚动条时右侧留空补足
        apTable.heightProperty().addListener(new ChangeListener<Number>() {
            
            // Each height change recomputes whether a scroll bar appears and rebinds every column
            // width.
            @Override
            public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number newValue) {
                // 高度不足以展示所有元素时，需要减去右侧滚动条部分
                adjustColumnWidth(newValue.doubleValue());
            }
        });
        
        // 禁止表格列重排
        Page.forbidTableReorder(apTable);
        
        // 初始化表格数据
        configureApTable();
        
    }
    
    /**
     * 配置表格，更新数据
     */
    public void configureApTable() {
        
        // The refresh is posted to the FX thread, so table and label changes run there even when
        // this is called from another thread.
        Platform.runLater(new Runnable() {
            
            @Override
            public void run() {
                // 按照之前记录的搜索关键字过滤ap
                content = FilterHandle.getFilterList(FilterHandle.getOldSearchKey());
                if (content.isEmpty()) {
                    apTable.setId("null-discovery-table");
                    apTable.setItems(DiscoveredAPContext.getNullList());
                } else {
                    apTable.setId("discovery-table");
                    apTable.setItems(content);
                }
                // 显示过滤后的ap数
                totalAp.setText(messages.getMessage("discover.label.totalAp") + content.size());

                // Uses the preferred height, not the current height, because the table may not
                // have been laid out to the new size yet.
                adjustColumnWidth(apTable.getPrefHeight());
                
            }
        });
        
    }
    
    /**
     * 调整表格列宽，不显示水平滚动条
     */
    private void adjustColumnWidth(double height) {
        // 根据表格的Item数量和单元格高度判断是否存在垂直滚动条，包括表头列，以及每行ap对象之间的水平线
        boolean isExisted = false;
        // Estimated content height is rows times 32, plus 26 for the header, plus one separator
        // pixel per two rows, plus 1. At height 430, 12 rows give 384+26+6+1=417 (no scroll bar)
        // and 13 rows give 416+26+7+1=450 (scroll bar).
        if (apTable.getItems() == null) {
            isExisted = false;
        } else {
            int rowCount = apTable.getItems().size();
            if (rowCount * TABLE_CELL_HEIGHT + TABLE_HEADER_HEIGHT + (rowCount + 1) / 2 + 1 > height) {
                isExisted = true;
            } else {
                isExisted = false;
            }
        }
        
        if (isExisted) {
            // 存在垂直滚动条时，预留滚动条宽度
            colMac.prefWidthProperty().bind((apTable.widthProperty().subtract(58).divide(5)));
            colIp.prefWidthProperty().bind((apTable.widthProperty().subtract(58).divide(5.2631578947368421053)));
            colModel.prefWidthProperty().bind((apTable.widthProperty().subtract(58).divide(6.25)));
            colVersion.prefWidthProperty().bind((apTable.widthProperty().subtract(58).divide(5.2631578947368421053)));
            colStatus.prefWidthProperty().bind((apTable.widthProperty().subtract(58).divide(6.6666666666666666667)));
            colSetting.prefWidthProperty().bind((apTable.widthProperty().subtract(58).divide(9.0909090909090909091)));
            
        } else {
            // 不存在垂直滚动条时
            colMac.prefWidthProperty().bind(
                    (apTable.widthProperty().subtract(40).divide(5).subtract((double) 1 / 2)));
            // Without a scroll bar the margin is 40 and each width loses another 0.5; for example,
            // a width of 1040 gives MAC 1000/5-0.5=199.5.
            colIp.prefWidthProperty().bind(
                    (apTable.widthProperty().subtract(40).divide(5.2631578947368421053).subtract((double) 1 / 2)));
            colModel.prefWidthProperty().bind(
                    (apTable.widthProperty().subtract(40).divide(6.25).subtract((double) 1 / 2)));
            colVersion.prefWidthProperty().bind(
                    (apTable.widthProperty().subtract(40).divide(5.2631578947368421053).subtract((double) 1 / 2)));
            colStatus.prefWidthProperty().bind(
                    (apTable.widthProperty().subtract(40).divide(6.6666666666666666667).subtract((double) 1 / 2)));
            colSetting.prefWidthProperty().bind(
                    (apTable.widthProperty().subtract(40).divide(9.0909090909090909091).subtract((double) 1 / 2)));
        }
    }
    
    /**
     * 显示管理弹窗
     *
     * @param selectedAP
     */
    private void showManagePage(final APModel selectedAP) {
        // The AP model is passed to the dialog as is; the dimmer pane shows it modally over the
        // page.
        SettingPage page = new SettingPage(selectedAP);
        FrameContext.getModalDimmerPane().showModalMessage(page);
    }
    
    /**
     * 1.按钮事件：批量配置AP
     *
     * @param event
     */
    @FXML
    public void batchSettingFired(ActionEvent event) {
        
        boolean selected = false;
        // The loop count comes from filtering again with the last key, while each row is read from
        // the table's items at the same index.
        ObservableList<APModel> aps = FilterHandle.getFilterList(FilterHandle.getOldSearchKey());
        List<APModel> selectAps = new ArrayList<>();
        if (!CollectionUtils.isEmpty(aps)) {
            for (int i = 0; i < aps.size(); i++) {
                APModel ap = apTable.getItems().get(i);
                // Skips the placeholder row, whose MAC is empty.
                if (!ap.getMac().equals("")) {
                    if (ap.getSelected()) {
                        selectAps.add(ap);
                        selected = true;
                    }
                }
            }
        }
        
        // 用户没有选择AP进行批量配置
        if (!selected) {
            // With no AP selected, only an error pop-up is shown and the batch dialog is not
            // opened.
            Msg.setTitle(messages.getMessage("discover.window.title"));
            Msg.pop(messages.getMessage("g.error.selectAp"));
            return;
        }
        
        // 显示批量配置弹窗
        BatchSettingPage batchPage = new BatchSettingPage(selectAps);
        // The dialog receives only the selected APs, in table order.
        FrameContext.getModalDimmerPane().showModalMessage(batchPage);
    }
    
    /**
     * 2.全选/取消全选当前表格中的AP
     *
     * @param event
     */
    @FXML
    public void selectAllFired(ActionEvent event) {
        // Works as a toggle. If any real row is unselected, all rows become selected; only when
        // every row is already selected are all cleared. For example, 3 rows with one unchecked
        // end up all checked.
        boolean selectedAll = true;
        // 1.遍历表格，是否存在一个未被选中的AP
        ObservableList<APModel> apList = apTable.getItems();
        if (!CollectionUtils.isEmpty(apList)) {
            for (int i = 0; i < apList.size(); i++) {
                APModel ap = apTable.getItems().get(i);
                if (!ap.getMac().equals("")) {
                    if (!ap.getSelected()) {
                        selectedAll = false;
                        break;
                    }
                }
            }
        }
        
        // 2.1 存在未被选中
        if (!selectedAll) {
            for (int i = 0; i < apList.size(); i++) {
                // 选中
                APModel ap = apTable.getItems().get(i);
                if (!ap.getMac().equals("")) {
                    ap.setSelected(true);
                    // Also updates the model held in DiscoveredAPContext, so getSelectedApNum and
                    // later rediscovery merges see the same choice.
                    DiscoveredAPContext.getAp(ap.getMac()).setSelected(true);
                }
            }
        } else {
            // 2.2 已被全选
            for (int i = 0; i < apList.size(); i++) {
                // 取消
                APModel ap = apTable.getItems().get(i);
                if (!ap.getMac().equals("")) {
                    ap.setSelected(false);
                    DiscoveredAPContext.getAp(ap.getMac()).setSelected(false);
                }
            }
        }
        
    }
    
    /**
     * 选择列：自定义选择框控件（添加于表格）
     *
     * @param <S>
     * @param <T>
     */
    private class SelectCheckBoxTableCell<S, T> extends TableCell<S, T> {
        
        // 复选框加至单元格
        private final CheckBox box;
        
        /**
         * The property this cell's box is bound to, kept so the binding can be removed when the
         * cell is reused for another row.
         */
        private ObservableValue<T> ov;
        
        {
            // The instance initializer runs before the constructor body, so box already exists
            // when setGraphic and setOnAction use it.
            box = new CheckBox();
            box.setAlignment(Pos.CENTER);
        }
        
        public SelectCheckBoxTableCell() {
            // 居中显示
            setAlignment(Pos.CENTER);
            setGraphic(box);
            
            // 监测复选框
            box.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The index is read at click time, because a reused cell may show a different
                    // row than when it was created.
                    int index = SelectCheckBoxTableCell.this.getIndex();
                    APModel apModel = apTable.getItems().get(index);
                    if (box.isSelected()) {
                        apModel.setSelected(true);
                    } else {
                        apModel.setSelected(false);
                    }
                    // 更新选择
                    DiscoveredAPContext.updateSelected(apModel);
                }
            });
        }
        
        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Checks the first item's MAC, which is empty only when the table holds the one-row
            // placeholder list.
            APModel ap = apTable.getItems().get(0);
            if (!empty && !ap.getMac().equals("")) {
                setGraphic(box);
                if (ov instanceof BooleanProperty) {
                    // The old row's binding is removed first; otherwise a reused cell would keep
                    // the box linked to the previous row's selected flag.
                    box.selectedProperty().unbindBidirectional((BooleanProperty) ov);
                }
                
                ov = getTableColumn().getCellObservableValue(getIndex());
                if (ov instanceof BooleanProperty) {
                    // With a two-way binding, clicking the box updates the model and a model
                    // change, such as select-all, updates the box; this happens only when the
                    // value is a BooleanProperty.
                    box.selectedProperty().bindBidirectional((BooleanProperty) ov);
                }
            } else {
                // Empty rows and the placeholder row show no check box.
                setGraphic(null);
                setText(null);
            }
        }
    }
    
    /**
     * 管理：按钮控件
     */
    private class SettingButtonTableCell extends TableCell<APModel, String> {
        
        // 按钮
        private final Button btnManage;
        
        /**
         * Each cell owns one manage button; updateItem only decides whether it is shown.
         */
        public SettingButtonTableCell() {
            
            // 初始化管理按钮
            btnManage = new Button(messages.getMessage("g.manage"));
            
            // 整体居中
            setAlignment(Pos.CENTER);
            setGraphic(btnManage);
            
            btnManage.setOnAction(new EventHandler<ActionEvent>() {
                
                @Override
                public void handle(ActionEvent event) {
                    
                    // 点击管理按钮打开该AP的管理弹窗
                    APModel ap = apTable.getItems().get(SettingButtonTableCell.this.getIndex());
                    showManagePage(ap);
                    
                }
            });
            
        }
        
        @Override
        public void updateItem(String item, boolean empty) {
            
            super.updateItem(item, empty);
            
            // Empty is tested first, so a null item on an empty row never reaches equals; the
            // placeholder's settingButton value is "", which hides the button.
            if (!empty && !item.equals("")) {
                setGraphic(btnManage);
            } else {
                setGraphic(null);
            }
            
        }
    }
}
