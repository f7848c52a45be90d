/*
 * Describes one piece of check or fixup logic as a type, PLSQL or JAVA, plus optional text;
 * instances are created only through the static factories.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class Action implements Serializable{
  public static enum Type{
    PLSQL,
    JAVA
  };
  
  private Type type = null;
  private String code = null;
  
  public static Action newPlSqlAction(String code){
    return new Action(code, Type.PLSQL);
  }
  
  /**
   * Stores the given text as the code, with type JAVA.
   */
  public static Action newJavaResult(String result){
    return new Action(result, Type.JAVA);
  }
  
  /**
   * Builds a JAVA action whose code is null, so callers of getCode must handle null.
   */
  public static Action newJavaFix(){
    return new Action(null, Type.JAVA);
  }
  
  private Action(String code, Type type){
    this.code = code;
    this.type = type;
  }
  
  @SuppressWarnings("unused")
  private Action(){}
  
  
  public String getCode(){
    return code;
  }
  
  public Type getType(){
    return type;
  }
}
