/*
 * Checks that Sqs.ReporterActor, made with a master ref, waits for one Stop per Start it was told
 * of, then sends the master a single Stop with the summed counts, and starts the next round from
 * zero totals and a fresh clock.
 */
package aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.testkit.JavaTestKit;

import aws.ReplaceDnaAccountFromQueueToTempQueueActor.Start;
import aws.ReplaceDnaAccountFromQueueToTempQueueActor.Stop;

import org.junit.Test;

public class ReporterActorTest {

  @Test
  public void eachRoundIsReportedOnceWithItsOwnTotals() throws Exception {
    ActorSystem system = ActorSystem.create("reporter-test");
    try {
      JavaTestKit master = new JavaTestKit(system);
      // The test kit's ref stands as master, so each report can be awaited from it.
      ActorRef reporter = system.actorOf(Sqs.ReporterActor.props(master.getRef()));

      reporter.tell(new Start(), null);
      reporter.tell(new Start(), null);
      // These two Stops close the two Starts; 3 + 4 give 7 messages and 10 + 0 give 10 failed.
      reporter.tell(new Stop(0, 3, 10, "first"), null);
      reporter.tell(new Stop(0, 4, 0, "first"), null);
      Stop first = master.expectMsgClass(Stop.class);
      assertEquals(7, first.getNumberOfMessages());
      assertEquals(10, first.getNumberOfFailedMessages());

      // The pause makes a clock kept from the first round exceed the time measured below, failing
      // the last check.
      Thread.sleep(50);
      long secondRoundStart = System.currentTimeMillis();
      reporter.tell(new Start(), null);
      reporter.tell(new Start(), null);
      // 1 + 2 give 3; totals left over from the first round would give 10.
      reporter.tell(new Stop(0, 1, 0, "second"), null);
      reporter.tell(new Stop(0, 2, 0, "second"), null);
      Stop second = master.expectMsgClass(Stop.class);
      assertEquals(3, second.getNumberOfMessages());
      assertEquals(0, second.getNumberOfFailedMessages());
      assertTrue(second.getAmountOfTime() <= System.currentTimeMillis() - secondRoundStart);
    } finally {
      system.shutdown();
    }
  }
}
