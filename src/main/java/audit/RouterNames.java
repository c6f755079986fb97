package audit;

/**
 * Names of the routers that Sqs creates under /user.
 */
public enum RouterNames {
  PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER,
  REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER,
  REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER
}
