package example;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import audit.Audit;
import audit.messages.ErrorMessage;

import aws.ReplaceDnaAccountFromQueueToTempQueueActor.Stop;
import aws.Sqs;

import dna.BaseActor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Drives every job of Sqs as a caller of the library would. Arguments: the account queue's name,
 * the region name (US_EAST_1 with the stand-in in stubs/), then one or more account ids.
 */
public class SqsExample {

  private static final BlockingQueue<Stop> stops = new LinkedBlockingQueue<>();

  public static void main(String[] args) throws Exception {
    ActorSystem system = ActorSystem.create("sqs-example");
    try {
      Audit.initialize(system);
      // receiver of the account ids, master of the reports and subscriber to service errors
      ActorRef printer = system.actorOf(new Props(PrinterActor.class), "printer");
      system.eventStream().subscribe(printer, ErrorMessage.class);

      Sqs.initializeWithTempQueue(system, args[0], args[1], printer, printer);
      for (int i = 2; i < args.length; i++) {
        Sqs.informAboutNewDnaAccountId(args[i]);
      }

      Sqs.fetchAllDnaAccountIdAndSendItTo();
      stops.take();
      Sqs.replaceEverythingFromTempToQueue();
      stops.take();
      Sqs.deleteTempQueue();
    } finally {
      system.shutdown();
    }
  }

  public static class PrinterActor extends BaseActor {

    @Override
    public void onReceive(Object o) throws Exception {
      if (o instanceof Stop) {
        System.out.println("report : " + o);
        stops.add((Stop) o);
      } else if (o instanceof ErrorMessage) {
        System.out.println("service error : " + ((ErrorMessage) o).getException().getMessage());
      } else {
        System.out.println("dnaAccountId : " + o);
      }
    }
  }
}
