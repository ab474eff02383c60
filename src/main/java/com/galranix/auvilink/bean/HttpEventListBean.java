/*
 * Holds one event record: an event type and parameter, two file paths each with a data size, a
 * record mode and a creation time. Each field has a getter and setter pair. HttpEventListResponse
 * collects these records in its eventListBeans list.
 */
package com.galranix.auvilink.bean;

//Prama   String  类型
//eventType   int 类型   详见附录
//dataSize1   int 类型   只有等于4时候，才使用file_path1,
//filePath1   String类型   之前的4个字节，是usb码流的key
//dataSize2   int 类型   大小如果不为0，的使用其先前这些字段
//filePath2   String类型

public class HttpEventListBean extends EntityBase {


   /**
    * data_size1 : 0
    * file_path1 :
    * event_type : 1
    * data_size2 : 0
    * recordmode : 0
    * create_time : 20181216170802
    */

   private String event_parameter;
   /**
    * This is only a stored value; deciding from it whether file_path1 applies, as the notes above
    * describe, is left to whoever reads the bean.
    */
   private int data_size1;
   private String file_path1;
   private int event_type;
   private String file_path2;
   /**
    * Reads 0 until set, the same value the sample shows for an event with no second file.
    */
   private int data_size2;
   /**
    * recordmode and create_time are Strings even though the sample shows digits, so compare them
    * as text, not as numbers.
    */
   private String recordmode;
   private String create_time;

   public String getEvent_parameter() {
      return event_parameter;
   }

   public void setEvent_parameter(String event_parameter) {
      this.event_parameter = event_parameter;
   }

   public int getData_size1() {
      return data_size1;
   }

   public void setData_size1(int data_size1) {
      this.data_size1 = data_size1;
   }

   public String getFile_path1() {
      return file_path1;
   }

   public void setFile_path1(String file_path1) {
      this.file_path1 = file_path1;
   }

   public int getEvent_type() {
      return event_type;
   }

   public void setEvent_type(int event_type) {
      this.event_type = event_type;
   }

   public String getFile_path2() {
      return file_path2;
   }

   public void setFile_path2(String file_path2) {
      this.file_path2 = file_path2;
   }

   public int getData_size2() {
      return data_size2;
   }

   public void setData_size2(int data_size2) {
      this.data_size2 = data_size2;
   }

   public String getRecordmode() {
      return recordmode;
   }

   public void setRecordmode(String recordmode) {
      this.recordmode = recordmode;
   }

   public String getCreate_time() {
      return create_time;
   }

   public void setCreate_time(String create_time) {
      this.create_time = create_time;
   }
}
