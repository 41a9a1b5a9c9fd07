/*
 * States a check-in can pass through, including execution, refund and check-in/out results.
 */
package com.welvotra.dairyqueen.mydq.model.type;

public enum CheckInStatus {

  POPULATING,
  PENDING_EXECUTION,
  PENDING_REFUND_EXECUTION,
  DECLINED,
  REFUND_SUCCESS,
  REFUND_FAILURE,
  EXECUTED_SUCCESS,
  EXECUTED_FAILURE,
  CHECKED_IN,
  CHECKED_OUT;

}
