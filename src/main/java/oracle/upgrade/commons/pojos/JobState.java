/*
 * Holds a job's current operation, stage and status, all set by the constructor.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class JobState implements Serializable {

  private static final long serialVersionUID = 4468933886945993536L;

  private Operation operation;

  private Stage stage;

  private Status status;

  public JobState(final  Operation operation,final Stage stage,final  Status status) {
    this.operation = operation;
    this.stage = stage;
    this.status = status;
  }

  public Stage getStage() {
    return this.stage;
  }

  public Status getStatus() {
    return this.status;
  }
  
  public Operation getOperation() {
    return this.operation;
  }

  /**
   * Replaces stage and operation in one call, taking stage first, the reverse of the constructor's
   * order.
   */
  public void setDbStatus(final Stage stage, final Operation operation) {
    this.status = this.status;
    this.stage = stage;
    this.operation = operation;
  }

}
