/*
 * Sets up and drives the SQS side through static, process-wide state: one client, one actor
 * system, the main queue URL and a temporary queue URL. initialize must run first. It finds or
 * creates the main queue and starts a round-robin router of writers that
 * informAboutNewDnaAccountId feeds. initializeWithTempQueue adds a temporary queue and two
 * broadcast routers of movers, one per direction. Each router reports to its own ReporterActor,
 * which merges the per-routee Stop messages into one report for the master.
 * fetchAllDnaAccountIdAndSendItTo and replaceEverythingFromTempToQueue start those routers by
 * looking them up by path, and deleteTempQueue removes the temporary queue.
 */
package aws;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorFactory;
import akka.routing.BroadcastRouter;
import akka.routing.RoundRobinRouter;

import audit.RouterNames;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;

import dna.BaseActor;

import exceptions.ServiceException;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class Sqs {

  private final static Logger logger = LoggerFactory.getLogger(Sqs.class);
  private static AmazonSQS sqs;
  private static ActorSystem system;
  private final static int NUMBER_OF_SQS_WRITERS = 5;
  /**
   * Each broadcast Start reaches all 100 routees, so 100 movers poll the same queue at once in
   * each direction.
   */
  private final static int NUMBER_OF_SQS_REPLACERS = 100;
  private static String dnaAccountsQueueUrl;
  private static String tmpDnaAccountsQueueUrl;
  private static String dnaAccountsQueueName;
  private final static int MAX_TIME_TO_WAIT_BEFORE_SEND_REPORT_IN_MIN = 5;

  public static ActorSystem getActorSystem() {
    // check if it has been initialized
    isInitialized();
    return system;
  }

  /**
   * Throws ServiceException on any null or empty argument. The queue name is stored on every call.
   * Only the first call creates the client, looks up the queue and starts the router; later calls
   * keep the first system and region.
   */
  public static void initialize(final ActorSystem actorSystem, final String accountsQueueName, final String regionName) {
    if (actorSystem == null || accountsQueueName == null || accountsQueueName.isEmpty() || regionName == null || regionName.isEmpty()) {
      throw new ServiceException("Some of the initialized param is null or empty",null);
    }

    dnaAccountsQueueName = accountsQueueName;

    if (system == null) {
      logger.info("Sqs : initialize with actor system");
      system = actorSystem;

      logger.info("Getting Started with Amazon SQS");
      sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
      // Regions.valueOf is an enum lookup, so regionName must be the name of one of its constants.
      // Any other value throws IllegalArgumentException.
      Region region = Region.getRegion(Regions.valueOf(regionName));
      sqs.setRegion(region);


      dnaAccountsQueueUrl = null;

      // You must specify a queue URL -> always get queues and search for this one with name DnaAccountQueueName
      for (String queueUrl : sqs.listQueues().getQueueUrls()) {
        // Matches by suffix and takes the first listed URL that ends with the name.
        if (queueUrl.endsWith(accountsQueueName)) {
          dnaAccountsQueueUrl = queueUrl;
          logger.info("Found dnaAccountQueue with url : " + dnaAccountsQueueUrl);
          break;
        }
      }
      if (dnaAccountsQueueUrl == null) {
        CreateQueueRequest createQueueRequest = new CreateQueueRequest(accountsQueueName);
        dnaAccountsQueueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
        logger.info("There is no dnaAccountQueue : create new one with url : " + dnaAccountsQueueUrl);
      }

      //Start Round Robin Router for PutDnaAccountIntoQueueActor
      system.actorOf(PutDnaAccountIntoQueueActor.props(dnaAccountsQueueUrl, sqs).
          withRouter(new RoundRobinRouter(NUMBER_OF_SQS_WRITERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())),
          RouterNames.PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER.name());

    } else {
      logger.info("Sqs : already initialized");
    }
  }

  /**
   * Calls initialize first. Every call creates a new temporary queue with a random UUID suffix and
   * overwrites tmpDnaAccountsQueueUrl. Both routers use fixed names, so a second call in the same
   * actor system fails at actorOf after its new queue has already been created.
   */
  public static void initializeWithTempQueue(final ActorSystem actorSystem,
                                             final String accountsQueueName,
                                             final String regionName,
                                             final ActorRef dnaAccountReceiver,
                                             final ActorRef master) {
    initialize(actorSystem, accountsQueueName, regionName);

    //Create tmpQueue for information about dnaAccounts
    String tmpQueueName = dnaAccountsQueueName + "-" + UUID.randomUUID().toString();
    CreateQueueRequest createQueueRequest = new CreateQueueRequest(tmpQueueName);
    tmpDnaAccountsQueueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
    logger.info("Create tmpDnaAccountsQueue with url : " + tmpDnaAccountsQueueUrl);

    Region region = Region.getRegion(Regions.valueOf(regionName));

    //Start broadcast router moving accounts from queue to tmpQueue
    // send each dnaAccount read from queue to dnaAccountReceiver
    system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.
        props(dnaAccountsQueueUrl, tmpDnaAccountsQueueUrl, dnaAccountReceiver, system.actorOf(ReporterActor.props(master)), sqs).
        withRouter(new BroadcastRouter(NUMBER_OF_SQS_REPLACERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())),
        RouterNames.REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER.name());


    //Start broadcast router moving accounts from tmpQueue back to queue
    system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.
        props(tmpDnaAccountsQueueUrl, dnaAccountsQueueUrl, null, system.actorOf(ReporterActor.props(master)), sqs).
        withRouter(new BroadcastRouter(NUMBER_OF_SQS_REPLACERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())),
        RouterNames.REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER.name());

  }

  /**
   * Valid only after initializeWithTempQueue, since isInitialized does not check the temp URL.
   */
  public static void deleteTempQueue() {
    // check if it has been initialized
    isInitialized();

    sqs.deleteQueue(new DeleteQueueRequest(tmpDnaAccountsQueueUrl));
  }

  public static void informAboutNewDnaAccountId(String dnaAccountId) {
    // check if it has been initialized
    isInitialized();

    // Run PutDnaAccountIntoQueueActor to push new dnaAccountId into dnaAccountQueueUrl
    system.actorFor("/user/" + RouterNames.PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER.name()).tell(dnaAccountId, null);
  }

  /**
   * Broadcasts one Start to all 100 movers. Each polls until 10 empty fetches in a row and then
   * sends its Stop. If replaceEverythingFromTempToQueue starts before this run ends, both routers
   * move messages in opposite directions at the same time.
   */
  public static void fetchAllDnaAccountIdAndSendItTo() {
    // check if it has been initialized
    isInitialized();

    // Start moving every dnaAccountId from the queue into the tmpQueue
    system.actorFor("/user/" + RouterNames.REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER.name()).
        tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);
  }

  public static void replaceEverythingFromTempToQueue() {
    // check if it has been initialized
    isInitialized();

    // Start moving every dnaAccountId from the tmpQueue back into the queue
    system.actorFor("/user/" + RouterNames.REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER.name()).
        tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);
  }

  /**
   * Throws instead of returning a flag. Callers use it as a guard before touching the static
   * state.
   */
  private static void isInitialized() {
    if (system == null || sqs == null) {
      throw new ServiceException("Sqs has not been initialized correctly",null);
    }
  }

  /**
   * Aggregates one router's runs. It counts Starts and Stops, keeps the earliest start and latest
   * stop time, and sums message and failure counts. It reports once every started routee has
   * stopped, or 5 minutes after the last Stop.
   */
  public static class ReporterActor extends BaseActor {

    private ActorRef master;
    private long startTime = 0;
    private long startAmount = 0;
    private long endAmount = 0;
    private long amountOfMessages = 0;
    private long amountOfFailedMessages = 0;
    private long endTime;
    private String lastDescription;

    private static final Logger logger = LoggerFactory.getLogger(ReporterActor.class);

    public ReporterActor(ActorRef master) {
      this.master = master;
    }

    @Override
    public void onReceive(Object o) throws Exception {
      if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Start) {
        ReplaceDnaAccountFromQueueToTempQueueActor.Start message = (ReplaceDnaAccountFromQueueToTempQueueActor.Start) o;
        // Keeps the earliest start; 0 means none has been seen yet.
        if (startTime == 0 || startTime > message.getStartTime()) {
          startTime = message.getStartTime();
        }
        startAmount = startAmount + 1;
      } else if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Stop) {
        // off receiver
        getContext().setReceiveTimeout(Duration.Undefined());

        endAmount = endAmount + 1;
        ReplaceDnaAccountFromQueueToTempQueueActor.Stop stopMessage = (ReplaceDnaAccountFromQueueToTempQueueActor.Stop) o;
        lastDescription = stopMessage.getDescription();
        amountOfMessages = amountOfMessages + stopMessage.getNumberOfMessages();
        amountOfFailedMessages = amountOfFailedMessages + stopMessage.getNumberOfFailedMessages();
        // Keeps the latest stop time across all routees.
        if (endTime == 0 || endTime < stopMessage.getStopTime()) {
          endTime = stopMessage.getStopTime();
        }

        // Example: 100 Starts, then the 100th Stop sends the report here.
        if (endAmount == startAmount) {
          sendReport();
        } else {
          // Re-armed on every Stop, so the 5 minutes count from the most recent Stop. The branch
          // cleared the old timeout on entry.
          getContext().setReceiveTimeout(Duration.create(MAX_TIME_TO_WAIT_BEFORE_SEND_REPORT_IN_MIN, TimeUnit.MINUTES));
        }
      } else if (o == ReceiveTimeout.getInstance()) {
        // A timeout here means some started routees have not stopped within the wait, so the
        // report covers what has arrived.
        sendReport();
      } else {
        unhandled(o);
      }
    }

    /**
     * Example: earliest Start at 1000, latest Stop at 65000, and two Stops with 30 and 12 messages
     * give Stop(64000, 42, summed failures, description). lastDescription comes from whichever
     * Stop arrived last.
     */
    private void sendReport() {
      // send report
      ReplaceDnaAccountFromQueueToTempQueueActor.Stop finalStopMessage =
          new ReplaceDnaAccountFromQueueToTempQueueActor.Stop(endTime - startTime, amountOfMessages, amountOfFailedMessages, lastDescription);
      // After a timeout the partial report covers only the Stops received so far. All totals are
      // then cleared for the next run.
      master.tell(finalStopMessage,null);

      // clean local data
      startTime = 0;
      startAmount = 0;
      endAmount = 0;
      amountOfMessages = 0;
      amountOfFailedMessages = 0;
      endTime = 0;
      lastDescription = null;
      // off receiver
      getContext().setReceiveTimeout(Duration.Undefined());
    }

    /**
     * master is the ActorRef that receives the merged report.
     */
    public static Props props(final ActorRef master) {
      return new Props(new UntypedActorFactory() {

        public Actor create() throws Exception {
          return new ReporterActor(master);
        }
      });
    }
  }
}
