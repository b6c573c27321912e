/*
 * Turns a list of row maps into CSV text, sends such text to an HTTP client as a file download,
 * and reads CSV records from a stream. The string from toCsvString can be passed straight to
 * writeCsvResponse, which encodes and streams it. readCsv stands apart and returns each record as
 * a raw string array, with the header row dropped.
 */
package com.elranex.eap.util.csv;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 该工具类用于csv文件的一些操作
 */
public class CsvUtils {
    private static Logger logger = LoggerFactory.getLogger(CsvUtils.class);
    // csv文件分隔符
    private static final String COMMA = ",";
    /**
     * Windows-style line ending written after the header and after every data row.
     */
    private static final String NEWLINE = "\r\n";
    // 最大支持的CSV记录数
    private static final int MAX_ROWS = 5000;

    /**
     * 将list转为CSV字符串
     * @param exportData
     * @param headKey
     * @param headTitle
     * @return
     */
    public static String toCsvString(List<Map<String,Object>> exportData,String[] headKey,String[] headTitle){
        StringBuffer csvContent = new StringBuffer();
        // The header row comes from headKey, and every key, the last included, is followed by a
        // comma, so {"a","b"} gives a,b, before the line break.
        for(int i = 0; i < headKey.length; i++){
            csvContent.append(headKey[i]).append(COMMA);
        }
        csvContent.append(NEWLINE);

        //逐行写入CSV中,导出表格数据为空时只导出标题
        if(null != exportData){
            // Each row map is looked up by the entries of headTitle, in order, and only the last
            // column omits the comma. Example: headTitle {"x","y"} and row {x=1, y=2} give 1,2
            // followed by CRLF.
            for(int i=0 ; i< exportData.size(); i++){
                for(int j=0 ;j<headTitle.length ; j++){
                    if(j==headTitle.length-1){
                        csvContent.append(exportData.get(i).get(headTitle[j]));
                    }else {
                        csvContent.append(exportData.get(i).get(headTitle[j])).append(COMMA);
                    }

                }
                csvContent.append(NEWLINE);
            }
        }
        return csvContent.toString();
    }

    /**
     * 将CSV字符串按照CSV格式下载
     * @param fileNamePrefix
     * @param csvContent
     * @param response
     * @throws IOException
     */
    public static void writeCsvResponse(String fileNamePrefix, String csvContent, HttpServletResponse response) throws IOException {
        SimpleDateFormat time=new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        // The name is the prefix, then the current time as yyyy-MM-dd-HH-mm, then .csv, and it is
        // placed unquoted in Content-Disposition.
        String fileName = fileNamePrefix.concat(time.format(new Date()).toString() + ".csv");
        String encoding = "UTF-8";
        //raw文件流处理
        response.setCharacterEncoding(encoding);
        response.setContentType("text/csv; charset=" + encoding);
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=30");
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        OutputStream outputStream = response.getOutputStream();

        // 防止IE下使用csv打开，中文输出乱码，这里需要强制编码为GBK
        outputStream.write(csvContent.getBytes("GBK"));
        outputStream.flush();
        outputStream.close();
    }

    /**
     * 读取CSV文件输入流
     * @param in
     * @return
     * @throws IOException
     */
    public static List<String[]> readCsv(InputStream in) throws IOException {
        List<String[]> contentList = new ArrayList<>();
        // 用Charset.forName("GBK")使之能读取中文
        CsvReader reader = new CsvReader(in,Charset.forName("GBK"));
        // 读取列头
        if (reader.readHeaders()) {
            // 读取内容列表，超出最大支持条数，忽略之后的
            int count = 0;
            // readHeaders has already consumed the header row, so it never appears in the result.
            // count is raised before the check, so records 1 to 5000 are kept and reading stops
            // when the 5001st arrives.
            while (reader.readRecord()) {
                if (++count > MAX_ROWS) {
                    break;
                }
                contentList.add(reader.getValues());
            }
            reader.close();
        }
        // When readHeaders finds nothing, the list comes back empty.
        return contentList;
    }
}
