/*
 * Checks, step by step, that ids told to Sqs reach the receiver with a report to master, that
 * replacing moves them back into the account queue, that deleting the temp queue leaves only that
 * queue, and that failures reach the Audit event stream as ErrorMessage. Static fields carry the
 * actor system, probes and a direct SQS client through the steps, and the name order makes c_, d_
 * and f_ run on what earlier steps left.
 */
package aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.testkit.JavaTestKit;

import audit.Audit;
import audit.messages.ErrorMessage;

import aws.ReplaceDnaAccountFromQueueToTempQueueActor.Stop;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import exceptions.ServiceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Runs the jobs of Sqs in the order a caller would, against the SQS stand-in that stubs/start-sqs
 * starts. Sqs keeps static state, so the steps share one initialized actor system, on a queue of
 * this run's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SqsTest {

  private static final String QUEUE_NAME = "test-dna-accounts-" + System.currentTimeMillis();
  /**
   * A set, so ids and received bodies compare regardless of order.
   */
  private static final Set<String> IDS = Set.of("a-1", "a-2", "a-3");
  // a run reports after ten empty fetches 5 s apart
  private static final FiniteDuration REPORT_TIMEOUT = Duration.create(120, TimeUnit.SECONDS);

  private static ActorSystem system;
  private static JavaTestKit receiver;
  private static JavaTestKit master;
  private static AmazonSQS sqs;

  @BeforeClass
  public static void setUp() {
    system = ActorSystem.create("sqs-test");
    // Sqs and the replacers look up the event stream through Audit, which throws until this runs.
    Audit.initialize(system);
    receiver = new JavaTestKit(system);
    master = new JavaTestKit(system);
    // the test's own client, to look into the queues
    sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
    // Same region as the one passed to Sqs, so both clients see the same queues.
    sqs.setRegion(Region.getRegion(Regions.US_EAST_1));
  }

  @AfterClass
  public static void tearDown() {
    system.shutdown();
  }

  @Test
  public void a_refusesUseBeforeInitializeAndAnEmptyQueueName() {
    // Holds only while no earlier step has initialized Sqs, which the a_ prefix ensures.
    assertThrows(ServiceException.class, Sqs::getActorSystem);
    assertThrows(ServiceException.class, () -> Sqs.initialize(system, "", "US_EAST_1"));
  }

  @Test
  public void b_fetchAllSendsEachInformedIdToTheReceiverAndReportsToMaster() {
    // The receiver gets the ids and the master gets the reports.
    Sqs.initializeWithTempQueue(system, QUEUE_NAME, "US_EAST_1", receiver.getRef(), master.getRef());
    for (String id : IDS) {
      Sqs.informAboutNewDnaAccountId(id);
    }

    Sqs.fetchAllDnaAccountIdAndSendItTo();

    // Accepts the three ids in any order.
    receiver.expectMsgAllOf(REPORT_TIMEOUT, IDS.toArray());
    assertEquals(3, master.expectMsgClass(REPORT_TIMEOUT, Stop.class).getNumberOfMessages());
  }

  @Test
  public void c_replaceEverythingPutsTheIdsBackIntoTheQueue() {
    // Works on the temp queue that b_ filled.
    Sqs.replaceEverythingFromTempToQueue();

    assertEquals(3, master.expectMsgClass(REPORT_TIMEOUT, Stop.class).getNumberOfMessages());
    Set<String> bodies = new HashSet<>();
    // Up to 10 messages a call with a 1 s wait; the loop stops at the first empty receive.
    ReceiveMessageRequest request = new ReceiveMessageRequest(queueUrl()).withMaxNumberOfMessages(10).withWaitTimeSeconds(1);
    for (List<Message> messages = sqs.receiveMessage(request).getMessages(); !messages.isEmpty();
         messages = sqs.receiveMessage(request).getMessages()) {
      messages.forEach(message -> bodies.add(message.getBody()));
    }
    // Equal sets mean all three ids came back and no other body is there.
    assertEquals(IDS, bodies);
  }

  @Test
  public void d_deleteTempQueueLeavesOnlyTheAccountQueue() {
    Sqs.deleteTempQueue();

    // Listing by the name prefix yields the account queue's URL alone.
    assertEquals(Collections.singletonList(queueUrl()), sqs.listQueues(QUEUE_NAME).getQueueUrls());
  }

  @Test
  public void e_messagesTheTargetRejectsStayInTheSource() {
    JavaTestKit errors = new JavaTestKit(system);
    Audit.getActorSystem().eventStream().subscribe(errors.getRef(), ErrorMessage.class);
    String source = sqs.createQueue("test-source-" + System.currentTimeMillis()).getQueueUrl();
    sqs.sendMessage(source, "a-1");
    // a FIFO queue rejects each entry that has no MessageGroupId, while the batch call succeeds
    String target = sqs.createQueue(new CreateQueueRequest("test-target-" + System.currentTimeMillis() + ".fifo")
        .addAttributesEntry("FifoQueue", "true")).getQueueUrl();

    // A fresh probe fills the fourth argument, and the test's own client is passed in.
    ActorRef replacer = system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.props(source, target, null, new JavaTestKit(system).getRef(), sqs));
    replacer.tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);

    // The rejected entry is expected to be reported before counting.
    errors.expectMsgClass(Duration.create(10, TimeUnit.SECONDS), ErrorMessage.class);
    // Stopped first, so it makes no further attempts while the source is counted.
    system.stop(replacer);
    List<String> counts = Arrays.asList("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible");
    // Visible plus in-flight gives 1, so the message was not deleted from the source.
    assertEquals(1, sqs.getQueueAttributes(source, counts).getAttributes().values().stream().mapToInt(Integer::parseInt).sum());
  }

  @Test
  public void f_serviceErrorInAReplacerIsPublishedOnAudit() {
    JavaTestKit errors = new JavaTestKit(system);
    Audit.getActorSystem().eventStream().subscribe(errors.getRef(), ErrorMessage.class);

    // the temp queue is gone, so the move out of it fails
    Sqs.replaceEverythingFromTempToQueue();

    ErrorMessage error = errors.expectMsgClass(Duration.create(10, TimeUnit.SECONDS), ErrorMessage.class);
    // The error comes from the SQS client, not from a wrapper.
    assertTrue(error.getException() instanceof QueueDoesNotExistException);
  }

  /**
   * Looked up by name on each call.
   */
  private static String queueUrl() {
    return sqs.getQueueUrl(QUEUE_NAME).getQueueUrl();
  }
}
