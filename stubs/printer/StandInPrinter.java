// Stand-in for a paper printer (a device this machine lacks): a print service look-up, registered in
// META-INF/services/javax.print.PrintServiceLookup, offering one printer, "Printer stand-in", that
// PrinterJob finds and its print dialog lists. Each job's pages are written as PostScript by the
// JDK's stream print service to a file job<n>.ps in the folder that the system property
// printer.folder names (by default ~/printer), and one line per job is logged.
package printer;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/** The look-up: the one printer, also the default one where the platform has none. */
public class StandInPrinter extends PrintServiceLookup {
    private static final PrintService PRINTER = new Printer();

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    public PrintService[] getPrintServices() {
        return new PrintService[] {PRINTER};
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService() {
        return PRINTER;
    }

    /** The JDK's PostScript stream print service, writing to out. */
    static StreamPrintService postscript(OutputStream out) {
        return StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out);
    }

    /** The printer: it prints the jobs of PrinterJob; what it offers (media, copies, ...) is what PostScript offers. */
    static class Printer implements PrintService {
        private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
        private final StreamPrintService offers = postscript(OutputStream.nullOutputStream());

        public String getName() {
            return "Printer stand-in";
        }

        public DocPrintJob createPrintJob() {
            return new Job(this);
        }

        /**
         * Attribute listeners are dropped and never called.
         */
        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        /**
         * This is built anew on each call and holds only the name and that jobs are accepted.
         */
        public PrintServiceAttributeSet getAttributes() {
            PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet(new PrinterName(getName(), null));
            attributes.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
            return attributes;
        }

        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return category.cast(getAttributes().get(category));
        }

        public DocFlavor[] getSupportedDocFlavors() {
            return FLAVORS.clone();
        }

        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return Arrays.asList(FLAVORS).contains(flavor);
        }

        public Class<?>[] getSupportedAttributeCategories() {
            return offers.getSupportedAttributeCategories();
        }

        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return offers.isAttributeCategorySupported(category);
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return offers.getDefaultAttributeValue(category);
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            return offers.getSupportedAttributeValues(category, flavor, attributes);
        }

        public boolean isAttributeValueSupported(Attribute value, DocFlavor flavor, AttributeSet attributes) {
            return offers.isAttributeValueSupported(value, flavor, attributes);
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return offers.getUnsupportedAttributes(flavor, attributes);
        }

        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }
    }

    /** A job: its pages, as PostScript, into a new file of the folder. */
    static class Job implements DocPrintJob {
        private final PrintService printer;

        Job(PrintService printer) {
            this.printer = printer;
        }

        public PrintService getPrintService() {
            return printer;
        }

        /**
         * This is always an empty set: the job reports none of its attributes.
         */
        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        /**
         * Job listeners are dropped, so no print job event, such as completion or failure, is ever
         * sent.
         */
        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        /**
         * print returns only after the PostScript file is written and closed. pages keeps the
         * indexes the painter reported as existing, so a page drawn twice still counts once.
         */
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            final Set<Integer> pages = new HashSet<Integer>();
            File folder = new File(System.getProperty("printer.folder", System.getProperty("user.home") + File.separator + "printer"));
            try {
                Object data = doc.getPrintData();
                if (data instanceof Pageable) {
                    final Pageable book = (Pageable) data;
                    data = new Pageable() {
                        public int getNumberOfPages() { return book.getNumberOfPages(); }
                        public PageFormat getPageFormat(int index) { return book.getPageFormat(index); }
                        public Printable getPrintable(int index) { return counted(book.getPrintable(index), pages); }
                    };
                }
                else
                    data = counted((Printable) data, pages);
                folder.mkdirs();
                // createTempFile adds a generated number after job, so the file names do not
                // follow the order of the jobs.
                File file = File.createTempFile("job", ".ps", folder);
                try (OutputStream out = new FileOutputStream(file)) {
                    postscript(out).createPrintJob().print(new SimpleDoc(data, doc.getDocFlavor(), doc.getAttributes()), attributes);
                }
                System.out.println("Printer stand-in: printed " + pages.size() + " page(s) to " + file);
            }
            catch (IOException e) {
                throw new PrintException(e);
            }
        }

        /** The painter, noting each page it draws. */
        static Printable counted(final Printable painter, final Set<Integer> pages) {
            return (graphics, format, index) -> {
                int drawn = painter.print(graphics, format, index);
                if (drawn == Printable.PAGE_EXISTS) pages.add(index);
                return drawn;
            };
        }
    }
}
