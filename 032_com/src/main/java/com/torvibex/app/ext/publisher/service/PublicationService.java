/*
 * Serves the publisher's HTTP requests and drives the problem-report mail workflow. The dispatch
 * method maps each request name to a handler. One handler builds a publication XML document from
 * workspace display lists and per-dataset legends. Another renders a symbol to an image, and the
 * rest return a logo, an activation key or a protocol version. Problem reports are kept as XML
 * files named report_<id>.xml. Status child elements such as Confirmed, SentToReporter and
 * SentToHelpdesk are added to those files as confirmation and helpdesk mails succeed, so that
 * checkProblemReports can later resume any report whose mail failed.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.PublisherService;
import com.torvibex.app.ext.publisher.config.PublisherMailConfiguration;
import com.torvibex.app.ext.publisher.log.Logging;
import com.torvibex.app.ext.publisher.model.PublicationBasemap;
import com.torvibex.app.ext.publisher.model.PublicationLogo;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.app.ext.publisher.util.ImageResponse;
import com.torvibex.app.ext.publisher.util.MailUtil;
import com.torvibex.app.ext.publisher.util.RawResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.app.ext.publisher.util.Version;
import com.torvibex.app.ext.publisher.util.VersionUtil;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.dataset.operation.GetLegendOperation;
import com.torvibex.orbit.system.dataset.operation.GetLegendResult;
import com.torvibex.orbit.system.dataset.operation.GetModelDefinitionsOperation;
import com.torvibex.orbit.system.dataset.operation.GetModelDefinitionsResult;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.request.DataSetOperationReply;
import com.torvibex.orbitx.server.request.DataSetOperationRequest;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.workspace.model.DisplayList;
import com.torvibex.services.workspace.model.DisplayListItem;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseManager;

import jakarta.mail.Address;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PublicationService
        extends AbstractService {
    /**
     * Owner of configuration, publication lookup, plugins, logging and the problem-report
     * directories; every handler reads its settings through this reference instead of caching
     * them.
     */
    private PublisherService publisherService;

    /**
     * Default is the empty string, so a missing parameter reads as "" rather than null, and
     * getPublication tests its length.
     */
    public static final ParameterDefinition PUBLICATION_NAME = new ParameterDefinition("PublicationName", false, "");
    /**
     * Default is null, so an absent TargetCRS reaches the publication generators as null.
     */
    private static final ParameterDefinition targetCrsParameter = new ParameterDefinition("TargetCRS", false, null);
    private static final ParameterDefinition libraryParameter = new ParameterDefinition("LIBRARY", false);
    private static final ParameterDefinition nameParameter = new ParameterDefinition("NAME", false);
    private static final ParameterDefinition sizeParameter = new ParameterDefinition("SIZE", false);
    private static final ParameterDefinition outlineParameter = new ParameterDefinition("OUTLINE", false);
    private static final ParameterDefinition fillParameter = new ParameterDefinition("FILL", false);
    private static final ParameterDefinition antialiasParameter = new ParameterDefinition("AA", false);
    /**
     * Output image format for GetSymbol, "png" when the request does not give one.
     */
    private static final ParameterDefinition formatParameter = new ParameterDefinition("FORMAT", false, "png");
    private static final ParameterDefinition reportIdParameter = new ParameterDefinition("ReportID", false, "");
    private static final ParameterDefinition activationProductIdParameter = new ParameterDefinition("ActivationProductId", false, "");
    public static final ParameterDefinition LOGO_NAME = new ParameterDefinition("LogoName", false, "");

    /**
     * Registers the service under the name "Publisher" with the container and keeps the publisher
     * service used by all handlers.
     */
    public PublicationService(I_ServiceContainer serviceContainer, PublisherService publisherService)
            throws Exception {
        super("Publisher", serviceContainer);
        this.publisherService = publisherService;
    }

    // Status markers stored as child elements of the ProblemReport document
    private static String sentToHelpdeskStatus = "SentToHelpdesk";
    private static String sentToReporterStatus = "SentToReporter";
    private static String confirmedStatus = "Confirmed";

    /**
     * Resumes the mail workflow for every stored report. It collects ids from files matching
     * report_*.xml and moves each report forward one step: confirm it, send the helpdesk mail, or
     * send the reporter a confirmation mail. A report whose mail fails is counted as unsolved. A
     * report that throws is logged and skipped without being counted, so one broken file does not
     * stop the others.
     */
    public void checkProblemReports() {
        File reportDir = this.publisherService.getProblemReportDirectory();
        // Created on first use so that the listing below has a directory to read.
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }
        List<String> reportIdList = new ArrayList<String>();

        // Only files that have the xml extension and the "report_" prefix are reports; any other
        // file in the directory is ignored.
        for (String entry : reportDir.list()) {
            if ((Files.hasExtension(entry, "xml")) && (entry.startsWith("report_"))) {
                // strip the "report_" prefix to get the report id
                reportIdList.add(Files.trimExtension(entry).substring(7));
            }
        }
        String[] reportIds = (String[]) reportIdList.toArray(new String[0]);
        int numberOfUnsolvedReports = 0;
        Message.print(getName(), "Checking " + reportIds.length + " problem reports...");
        for (String reportId : reportIds) {
            try {
                boolean autoConfirm = false;
                boolean conservedStatus = false;
                // The confirm-report server is read for each report, so configuration changes
                // apply within one run. Without a server address there is no link for the reporter
                // to click, so the report is marked Confirmed directly.
                String confirmReportServer = this.publisherService.getMailConfiguration().getConfirmReportServer();
                autoConfirm = confirmReportServer == null ? false : confirmReportServer.length() == 0 ? false : true;
                if (!autoConfirm) {
                    setReportStatus(reportId, confirmedStatus);
                }
                // A confirmed report needs only the helpdesk mail; once SentToHelpdesk is present
                // it is left alone.
                if (hasReportStatus(reportId, confirmedStatus)) {
                    if (!hasReportStatus(reportId, sentToHelpdeskStatus)) {
                        conservedStatus = sendHelpdeskMail(reportId);
                        if (!conservedStatus) {
                            numberOfUnsolvedReports++;
                            Message.print(getName(), "Failed to send helpdesk mail for report '" + reportId + "'.");
                        }
                    }
                } else if (!hasReportStatus(reportId, sentToReporterStatus)) {
                    conservedStatus = sendConfirmationMail(reportId);
                    if (!conservedStatus) {
                        numberOfUnsolvedReports++;
                        Message.print(getName(), "Failed to send report confirmation mail for report '" + reportId + "'.");
                    }
                }
            } catch (Exception e) {
                Message.printError(getName(), e, "Error checking problem report '" + reportId + "'.");
            }
        }
        Message.print(getName(), "All problem reports checked (" + numberOfUnsolvedReports + " problems remaining).");
    }

    @Override
    public String getName() {
        return "PublicationService";
    }

    /**
     * Resolves the named publication for this login, gathers its display list, per-dataset legends
     * and model definitions, and its basemap display lists. It logs the access, repairs an
     * unusable startup coordinate through the project-type plugin, and then picks the generator
     * that matches the client's protocol version. It returns an ErrorResponse with status 400 or
     * 404 instead of throwing for a missing name or an unknown publication.
     */
    private Object getPublication(Login login, RequestHeaderReader header, HTTPQuery query)
            throws Exception {
        String publicationName = query.getParameterValue(PUBLICATION_NAME);
        String targetCrs = query.getParameterValue(targetCrsParameter);

        if (publicationName.length() == 0) {
            return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "missing_parameter",
                    "Missing parameter '" + PUBLICATION_NAME.getName() + "' in request " + query);
        }
        Document document = XMLDocuments.newDocument();

        PublicationSetup setup = this.publisherService.findPublication(login, publicationName);
        // On a miss, the names this login can reach are printed, which shows whether the
        // publication is absent or only hidden from this user.
        if (setup == null) {
            Message.print(getName(), "Publication '" + publicationName + "' not found in list:");
            for (PublicationSetup p : this.publisherService.listAccessiblePublications(login)) {
                Message.print(getName(), "Name '" + p.getName() + "'");
            }
            return new ErrorResponse(HttpURLConnection.HTTP_NOT_FOUND, "not_found", "Publication not found.");
        }
        Message.print(getName(), "Getting publication '" + publicationName + "'");
        IWorkspaceService workspaceService = (IWorkspaceService) getServiceContainer().find("WorkspaceService");
        IOrbitServer orbit = (IOrbitServer) getServiceContainer().find("OrbitServer");

        Workspace workspace = workspaceService.findWorkspace(setup.getWorkspaceName());

        // displayList stays null when the workspace or a list with the configured name is missing;
        // the generators then receive null together with an empty attachedObjects map.
        DisplayList displayList = null;
        if (workspace != null) {
            for (DisplayList disp : workspace.getDisplays()) {
                if (disp.getName().equals(setup.getDataSetListName())) {
                    displayList = disp;
                    break;
                }
            }
        }
        // Keyed by dataset name and holding each dataset's legend and its model definition with id
        // 1.
        Map<String, Pair<Legend, ModelDefinition>> attachedObjects = new HashMap();
        if (displayList != null) {
            for (DisplayListItem item : displayList.getItemList()) {
                Legend lgd = null;
                ModelDefinition mDef = null;
                try {
                    DataSetOperationRequest operationRequest = new DataSetOperationRequest(login.getLoginId(), new GetLegendOperation(item.getDataSetName()));
                    DataSetOperationReply result = (DataSetOperationReply) orbit.process(operationRequest);
                    GetLegendResult getLegendResult = (GetLegendResult) result.getResult();

                    lgd = getLegendResult.getLegend();
                } catch (Exception e) {
                    Message.print(getName(), "Error retrieving legend for dataset '" + item.getDataSetName() + "'");

                    continue;
                }
                try {
                    DataSetOperationRequest operationRequest = new DataSetOperationRequest(login.getLoginId(), new GetModelDefinitionsOperation(item.getDataSetName()));
                    DataSetOperationReply result = (DataSetOperationReply) orbit.process(operationRequest);
                    GetModelDefinitionsResult getMDefResult = (GetModelDefinitionsResult) result.getResult();

                    ModelDefinition[] mDefs = getMDefResult.getModelDefinitions();
                    for (ModelDefinition mDefinition : mDefs) {
                        // Only the definition with id 1 is kept. If none matches, mDef stays null,
                        // but the dataset is still added with its legend.
                        if (mDefinition.getId() == 1L) {
                            mDef = mDefinition;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Message.print(getName(), "Error retrieving dataset description for dataset '" + item.getDataSetName() + "'");

                    continue;
                }
                attachedObjects.put(item.getDataSetName(), new Pair(lgd, mDef));
            }
        }

        List<Pair<String, DisplayList>> basemapDataSetLists = new ArrayList();
        // Basemaps are matched by workspace name and list name in the same way as the main list.
        // Unresolved basemaps are only warned about and left out, so the output can hold fewer
        // basemaps than the setup.
        for (PublicationBasemap basemap : setup.basemaps) {
            Workspace bw = workspaceService.findWorkspace(basemap.getWorkspaceName());
            DisplayList bl = null;
            if (bw != null) {
                for (DisplayList disp : bw.getDisplays()) {
                    if (disp.getName().equals(basemap.getDataSetListName())) {
                        bl = disp;
                        break;
                    }
                }
            }
            if (bl != null) {
                basemapDataSetLists.add(new Pair(basemap.getName(), bl));
            } else {
                Message.printWarning(getName(), "Failed to find datasetlist for basemap '" + basemap.getName() + "' of publication '" + setup.getName() + "'");
            }
        }
        // The access record is pushed before the document is generated, so a request that fails
        // during generation is still logged as an access.
        Map<String, Object> record = Logging.getBasicRecord(login, header, query);
        record.put("publication", publicationName);
        this.publisherService.getLogManager().pushRecord("log_mm_publisher_publication_access", record);

        Version version = VersionUtil.parseVersion(query.getParameterValue(VersionUtil.PARAMETER_VERSION));
        Message.print(getName(), "Startup: " + setup.startupCoordinate);
        // The coordinate counts as unusable when it is null, has a NaN part, or is exactly (0,0).
        // For example, (0,0) is replaced, while (0,5) is kept. The plugin's coordinate and CRS are
        // written back into the shared setup object, not into a copy local to this request.
        if ((setup.startupCoordinate == null) || Double.isNaN(setup.startupCoordinate.getX()) || Double.isNaN(setup.startupCoordinate.getY()) || ((setup.startupCoordinate.getX() == 0.0D) && (setup.startupCoordinate.getY() == 0.0D))) {
            Message.print(getName(), "Startup coordinate is not valid, trying to provide one..");
            PublisherPlugin plugin = this.publisherService.findPlugin(setup.primaryProjectType);
            if (plugin != null) {
                CRSCoordinate crsStartupCoordinate = plugin.getStartupCoordinate(setup);
                if (crsStartupCoordinate != null) {
                    setup.startupCoordinate = crsStartupCoordinate.getCoordinate();
                    setup.startupCoordinateCRS = crsStartupCoordinate.getCRS();
                    Message.print(getName(), "Startup coordinate update to " + setup.startupCoordinate);
                }
            }
        }
        // Versions below 10.5.0 get v2 and exactly 10.5.0 gets v3. From above 10.5.0 up to but not
        // including 11.1.0 they get v4, and anything newer gets v5. Only v4 and v5 also receive
        // the publisher service and login.
        if (version.before(VersionUtil.V10_5_0)) {
            document = PublicationGenerator.generatev2(setup, workspace, targetCrs, displayList, attachedObjects, basemapDataSetLists);
        } else if (version.same(VersionUtil.V10_5_0)) {
            document = PublicationGenerator.generatev3(setup, workspace, targetCrs, displayList, attachedObjects, basemapDataSetLists);
        } else if (version.before(VersionUtil.V11_1_0)) {
            document = PublicationGenerator.generatev4(this.publisherService, login, setup, workspace, targetCrs, displayList, attachedObjects, basemapDataSetLists);
        } else {
            document = PublicationGenerator.generatev5(this.publisherService, login, setup, workspace, targetCrs, displayList, attachedObjects, basemapDataSetLists);
        }
        return document;
    }

    /**
     * Builds the report path inside the report directory and creates the directory if needed. It
     * rejects any id that would change the file name, for example one containing a path separator.
     * With "../x" the name becomes "report_../x.xml", and File.getName returns "x.xml", so an
     * IllegalArgumentException is thrown. Every read and write of a report goes through this
     * check.
     */
    private File getReportFile(String reportId) {
        File reportDir = this.publisherService.getProblemReportDirectory();
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }
        String fileName = "report_" + reportId + ".xml";
        File file = new File(reportDir, fileName);
        if (!file.getName().equals(fileName)) {
            throw new IllegalArgumentException("Invalid report id '" + reportId + "'.");
        }
        return file;
    }

    /**
     * A status is present when the ProblemReport element has a child with that name, whatever its
     * value. Each call reads the file from disk again.
     */
    private boolean hasReportStatus(String reportId, String statusId)
            throws Exception {
        Document document = readReport(reportId);
        String status = XMLDocuments.getChildValue(document, "ProblemReport/" + statusId, null);
        if (status != null) {
            return true;
        }
        return false;
    }

    /**
     * Appends the status element only if it is missing, so repeated calls never create duplicates.
     * The document is saved in both cases.
     */
    private void setReportStatus(String reportId, String statusId)
            throws Exception {
        Document document = readReport(reportId);
        String status = XMLDocuments.getChildValue(document, "ProblemReport/" + statusId, null);
        if (status == null) {
            Node parentNode = XMLDocuments.getChild(document, "ProblemReport");

            XMLDocuments.appendElement(parentNode, statusId, "true");
        }
        saveReport(reportId, document);
    }

    /**
     * Builds one "First Last <email>" address from the report and parses it. The result serves as
     * the reporter's recipient address and as the reply-to of helpdesk mails.
     */
    private static Address[] getUserAddresses(Document document)
            throws AddressException {
        Address[] fromMail = InternetAddress.parse(XMLDocuments.getChildValue(document, "ProblemReport/UserFirstName", null) + " " + XMLDocuments.getChildValue(document, "ProblemReport/UserLastName", null) + " <" + XMLDocuments.getChildValue(document, "ProblemReport/UserEmail", null) + ">");

        return fromMail;
    }

    /**
     * Accepts a posted problem report, stores it under a millisecond-timestamp id and starts the
     * mail workflow. When a confirm-report server is configured, the reporter gets a confirmation
     * mail. Otherwise the report is marked Confirmed and the helpdesk is mailed at once. The
     * MailSent result reports whether that one mail succeeded; a failure leaves the report for
     * checkProblemReports to retry.
     */
    private Object reportProblem(RequestHeaderReader header, HTTPQuery query, InputStream inputStream)
            throws Exception {
        // A zero or unparsable Content-Length is rejected, since the body is read using exactly
        // this size.
        int size = Numbers.getInteger(header.getFieldValue("Content-Length"), 0);
        if (size == 0) {
            return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "missing_parameter", "Missing parameter 'Content-Length' in request " + query);
        }
        Document document = HTTPUtil.getPostedXMLDocument(inputStream, size);
        // All three addresses are parsed before anything is saved, so a report with bad addresses
        // never reaches disk and never enters the retry loop.
        try {
            InternetAddress.parse(this.publisherService.getMailConfiguration().getPublisherMail());
            getUserAddresses(document);
            InternetAddress.parse(this.publisherService.getMailConfiguration().getHelpdeskMail());
        } catch (Exception e) {
            Message.printError(getName(), e, "Error parsing e-mail addresses.");
            return createErrorDocument(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_parameter", "Error while parsing e-mail addresses : " + e.getMessage());
        }
        String reportId = saveReport("" + new Date().getTime(), document);
        boolean mailSent = false;

        PublisherMailConfiguration mConf = this.publisherService.getMailConfiguration();
        String confirmReportServer = mConf.getConfirmReportServer();
        // Here a blank value made only of whitespace also counts as no server because of the trim.
        boolean autoConfirm = (confirmReportServer == null) || (confirmReportServer.trim().length() == 0);
        if (!autoConfirm) {
            mailSent = sendConfirmationMail(reportId);
        } else {
            setReportStatus(reportId, confirmedStatus);
            mailSent = sendHelpdeskMail(reportId);
        }
        return createResultDocument("MailSent", "" + mailSent);
    }

    /**
     * Mails the reporter the confirmation1 template from the publisher address and records
     * SentToReporter only on success. An unsent report is therefore picked up again by
     * checkProblemReports.
     */
    private boolean sendConfirmationMail(String reportId) throws Exception {
        Document document = readReport(reportId);
        Address[] fromMail = InternetAddress.parse(this.publisherService.getMailConfiguration().getPublisherMail());
        Address[] userMail = getUserAddresses(document);
        boolean mailSent = sendNotificationMail("confirmation1", fromMail, userMail, null, reportId, document, false);
        if (mailSent) {
            setReportStatus(reportId, sentToReporterStatus);
        }
        return mailSent;
    }

    /**
     * Mails the helpdesk the helpdesk template with the report file attached and the reporter as
     * reply-to, and records SentToHelpdesk only on success.
     */
    private boolean sendHelpdeskMail(String reportId)
            throws Exception {
        Document document = readReport(reportId);
        Address[] userMail = getUserAddresses(document);
        Address[] fromMail = InternetAddress.parse(this.publisherService.getMailConfiguration().getPublisherMail());
        Address[] toMail = InternetAddress.parse(this.publisherService.getMailConfiguration().getHelpdeskMail());
        boolean mailSent = sendNotificationMail("helpdesk", fromMail, toMail, userMail, reportId, document, true);
        if (mailSent) {
            setReportStatus(reportId, sentToHelpdeskStatus);
        }
        return mailSent;
    }

    /**
     * Reads the report fresh from disk on every call; callers that changed a status reread it to
     * see the change.
     */
    private Document readReport(String reportId)
            throws Exception {
        File file = getReportFile(reportId);
        return XMLDocuments.readDocument(file.getPath());
    }

    /**
     * Returns the id it was given, which lets reportProblem save and obtain the new id in one
     * step.
     */
    private String saveReport(String reportId, Document document)
            throws Exception {
        File file = getReportFile(reportId);
        XMLDocuments.writeDocument(document, file.getPath(), true);
        return reportId;
    }

    /**
     * Sends one templated mail and reports success as a boolean. All failures are caught and
     * logged, including missing addresses, template read errors and transport errors, so it never
     * throws. Callers record a status only when it returns true.
     */
    private boolean sendNotificationMail(String mailTypeName, Address[] fromMail, Address[] toMail, Address[] replyMail, String reportId, Document document, boolean sendAttachment) {
        boolean mailSent = false;
        try {
            if (fromMail == null) {
                throw new Exception("No 'from' specified.");
            }
            if (toMail == null) {
                throw new Exception("No 'to' specified.");
            }
            // Only fromMail[0] is used as the sender, so the array must not be empty.
            if (fromMail.length == 0) {
                throw new Exception("The list of from addresses is empty.");
            }
            if (toMail.length == 0) {
                throw new Exception("The list of recipients is empty.");
            }
            PublisherMailConfiguration mConf = this.publisherService.getMailConfiguration();

            Session mailSession = MailUtil.createSession(mConf.getJavaMailProperties(), mConf.getUsername(), mConf.getPassword(), mConf.getSSLTrustAllHosts());

            String userFirstName = XMLDocuments.getChildValue(document, "ProblemReport/UserFirstName", null);
            String userLastName = XMLDocuments.getChildValue(document, "ProblemReport/UserLastName", null);
            String comment = XMLDocuments.getChildValue(document, "ProblemReport/Comment", null);

            // When configured, the confirm server URL is rebuilt so that its query names this
            // service, the ConfirmReport request and the report id, and any fragment is dropped.
            // That makes the {ConfirmURL} link land on the ConfirmReport handler.
            String confirmReportUrl = this.publisherService.getMailConfiguration().getConfirmReportServer();
            if ((confirmReportUrl != null) && (confirmReportUrl.length() > 0)) {
                MutableURL url = new MutableURL(confirmReportUrl);
                url.clearQuery();
                url.setQueryParameter("Service", getName());
                url.setQueryParameter("Request", "ConfirmReport");
                url.setQueryParameter("ReportID", reportId);
                url.setFragment(null);
                confirmReportUrl = url.toString();
                if (mailTypeName.equals("confirmation1")) {
                    Message.print(getName(), "Confirmation URL: " + confirmReportUrl);
                }
            }
            // Templates are chosen by mail type: <type>.txt for the body and <type>_subject.txt
            // for the subject, both in the problem-report config directory.
            File mailTextFile = new File(this.publisherService.getProblemReportConfigDirectory(), mailTypeName + ".txt");
            File mailSubjectFile = new File(this.publisherService.getProblemReportConfigDirectory(), mailTypeName + "_subject.txt");

            String mailSubject = Files.readText(mailSubjectFile);
            String mailText = Files.readText(mailTextFile);
            // A placeholder whose value is missing from the report stays in the text as written,
            // for example {Comment}.
            if (userFirstName != null) {
                mailText = mailText.replace("{FirstName}", userFirstName);
            }
            if (userLastName != null) {
                mailText = mailText.replace("{LastName}", userLastName);
            }
            if (comment != null) {
                mailText = mailText.replace("{Comment}", comment);
            }
            if (confirmReportUrl != null) {
                mailText = mailText.replace("{ConfirmURL}", confirmReportUrl);
            }
            File reportFile = getReportFile(reportId);

            // The report file is attached only when sendAttachment is true, which is the case for
            // helpdesk mails.
            jakarta.mail.Message mail = MailUtil.createMessageTextAndAttachment(mailSession, mailText, sendAttachment ? reportFile : null);

            mail.setFrom(fromMail[0]);
            if ((replyMail != null) && (replyMail.length > 0)) {
                mail.setReplyTo(replyMail);
            }
            mail.setRecipients(jakarta.mail.Message.RecipientType.TO, toMail);
            mail.setSubject(mailSubject);

            MailUtil.sendMail(mailSession, mail);

            mailSent = true;
        } catch (Exception e) {
            Message.printError(getName(), e, "Error sending user notification mail.");
        }
        return mailSent;
    }

    /**
     * Searches the granted licenses for one whose activation product equals the requested id, and
     * returns that license's activation key in an ActivationKey document. The first match wins.
     * Licenses that are not granted are skipped, and if nothing matches the reply is a 404
     * ErrorResponse.
     */
    private static Object findActivationKey(HTTPQuery query)
            throws Exception {
        String activationProduct = query.getParameterValue(activationProductIdParameter);
        if (activationProduct.length() == 0) {
            return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "missing_parameter", "No report ID was specified.");
        }
        License[] licenses = LicenseManager.listLicenses();
        for (License l : licenses) {
            LicenseFailure error = l.isGranted();
            if (error == null) {
                LicenseKey licenseKey = l.getLicenseKey();
                Message.print("PublicationService", "Found granted license for Product '" + LicenseTags.getProductName(licenseKey) + "'.");
                String licenseActivationProduct = LicenseTags.getActivationProduct(licenseKey);
                String activationKey = LicenseTags.getActivationKey(licenseKey);
                if ((licenseActivationProduct != null) && (licenseActivationProduct.equals(activationProduct))) {
                    Document document = XMLDocuments.newDocument();
                    XMLDocuments.appendElement(document, "ActivationKey", activationKey);
                    return createResultDocument(document);
                }
            }
        }
        return new ErrorResponse(HttpURLConnection.HTTP_NOT_FOUND, "not_found", "Activation key for product '" + activationProduct + "' not found.");
    }

    /**
     * Ampersands are replaced first; doing it later would turn the ampersands of the entities just
     * added into "&amp;amp;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * These four request names are exempt from the base class security check. Every other name is
     * decided by the superclass.
     */
    @Override
    protected boolean isRequestSecured(String requestName) {
        if (requestName.equalsIgnoreCase("NegotiateProtocolVersion")) {
            return false;
        }
        if (requestName.equalsIgnoreCase("ConfirmReport")) {
            return false;
        }
        if (requestName.equalsIgnoreCase("FindActivationKey")) {
            return false;
        }
        if (requestName.equalsIgnoreCase("GetLogo")) {
            return false;
        }
        return super.isRequestSecured(requestName);
    }

    /**
     * Only GetPublication needs a license; every other request name, including unknown ones,
     * returns false.
     */
    @Override
    public boolean isRequestRequiresLicense(String requestName) {
        if (requestName.equalsIgnoreCase("GetPublication")) {
            return true;
        }
        return false;
    }

    /**
     * Routes a request by case-insensitive name to its handler. Requests returning XML give a DOM
     * Document, and binary results come back as ImageResponse or RawResponse. An unknown name
     * falls through and returns null, exactly as TouchSession does.
     */
    @Override
    protected Object doOperation(String requestName, Login login, ServiceUser serviceUser, RequestHeaderReader header, HTTPQuery query, InputStream inputStream)
            throws Exception {
        Message.print(getName(), "Running request '" + requestName + "'");
        // Replies with the protocol version the server picks for the client's version. That
        // version later chooses the publication generator.
        if (requestName.equalsIgnoreCase("NegotiateProtocolVersion")) {
            Version clientVersion = Version.parse(query.getParameterValue(VersionUtil.PARAMETER_VERSION));
            Version serverVersion = VersionUtil.chooseBestVersion(clientVersion);
            Document document = XMLDocuments.newDocument();
            XMLDocuments.appendElement(document, "ProtocolVersion", serverVersion.toString());
            return document;
        }
        if (requestName.equalsIgnoreCase("GetPublicationList")) {
            List<PublicationSetup> publicationSetups = this.publisherService.listAccessiblePublications(login);
            Document document = XMLDocuments.newDocument();
            Element publicationList = XMLDocuments.appendElement(document, "PublicationList", null);
            for (PublicationSetup publication : publicationSetups) {
                XMLDocuments.appendElement(publicationList, "Publication", publication.getName());
            }
            return document;
        }
        if (requestName.equalsIgnoreCase("GetPublication")) {
            return getPublication(login, header, query);
        }
        // Renders one symbol from a named library into a transparent ARGB image. LIBRARY and NAME
        // are required. SIZE, OUTLINE, FILL and AA are optional, and outline and fill default to
        // black and white.
        if (requestName.equalsIgnoreCase("GetSymbol")) {
            HTTPQuery query2 = query;

            Parameter in = query2.findParameter(libraryParameter);
            Parameter inName = query2.findParameter(nameParameter);
            Parameter inSize = query2.findParameter(sizeParameter);
            Parameter inOutline = query2.findParameter(outlineParameter);
            Parameter inFill = query2.findParameter(fillParameter);
            Parameter inAntiAlias = query2.findParameter(antialiasParameter);

            SymbolLibraryWrapper wrapper = in == null ? null : SymbolLibraryManager.findLibrary(in.getRawValue());

            // The library lookup above already ran, but these checks make sure a missing parameter
            // is reported before an unknown library.
            if ((in == null) || (inName == null)) {
                return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_parameter", "Invalid GetSymbol request, library or symbol name missing.");
            }
            if (wrapper == null) {
                return new ErrorResponse(HttpURLConnection.HTTP_NOT_FOUND, "symbol_library_not_found", "Failed to find library named '" + in.getRawValue() + "'");
            }
            Symbol symbol = wrapper.getLibrary().findSymbol(inName.getRawValue());
            if (symbol == null) {
                return createErrorDocument("symbol_not_found", "Failed to find symbol named '" + inName.getRawValue());
            }
            Integer size2 = null;
            Color outline2 = null;
            Color fill2 = null;
            Boolean antialias2 = null;
            Color background = new Color(0, 0, 0, 0);
            if (inSize != null) {
                // A non-numeric SIZE makes parseInt throw a NumberFormatException out of the
                // handler.
                size2 = Integer.valueOf(Integer.parseInt(inSize.getRawValue()));
            }
            if (inOutline != null) {
                outline2 = Colors.parseColor(inOutline.getRawValue(), null);
            }
            if (inFill != null) {
                fill2 = Colors.parseColor(inFill.getRawValue(), null);
            }
            if (inAntiAlias != null) {
                antialias2 = Boolean.valueOf(Numbers.getBoolean(inAntiAlias.getRawValue(), false));
            }
            Color outline = outline2;
            Color fill = fill2;
            Boolean antialias = antialias2;

            Integer size = size2;

            int imageWidth = 32;
            int imageHeight = 32;
            if (outline == null) {
                outline = Color.BLACK;
            }
            if (fill == null) {
                fill = Color.WHITE;
            }
            // Without SIZE the image is 32x32, except for IMAGE symbols, which take their stored
            // image_width and image_height; a missing property gives 0. With SIZE the image is
            // square. Example: SIZE=16 gives a 16x16 image.
            if (size == null) {
                if (symbol.getType().equals("IMAGE")) {
                    Rectangle2D.Float bounds = new Rectangle2D.Float(0.0F, 0.0F, Numbers.getFloat(symbol.getProperty("image_width"), 0.0F), Numbers.getFloat(symbol.getProperty("image_height"), 0.0F));
                    imageWidth = (int) bounds.getWidth();
                    imageHeight = (int) bounds.getHeight();
                }
            } else {
                imageWidth = size.intValue();
                imageHeight = size.intValue();
            }
            // The larger side drives the scale below. For an IMAGE symbol of 40x20 the size
            // becomes 40.
            size = Integer.valueOf(Math.max(imageWidth, imageHeight));

            int[] inramData = new int[imageWidth * imageHeight];

            BufferedImage image = BufferedImageFactory.createARGBInt(imageWidth, imageHeight, inramData, true);

            Graphics2D g2d = image.createGraphics();
            Composite oldComposite = g2d.getComposite();

            // Rule 2 is AlphaComposite.SRC, so the fully transparent background replaces the
            // pixels instead of blending over them. The old composite is restored before the
            // symbol is drawn.
            g2d.setComposite(AlphaComposite.getInstance(2));
            g2d.setPaint(background);
            g2d.fillRect(0, 0, imageWidth, imageHeight);
            g2d.setComposite(oldComposite);

            if ((antialias != null) && (antialias.booleanValue())) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            // The origin moves to the image centre and is scaled by size-1 with y flipped, so
            // symbol y values grow upward. For size 16 that is a translate of (8,8) and a scale of
            // (15,-15).
            g2d.translate(imageWidth / 2, imageHeight / 2);

            g2d.scale(size.intValue() - 1, -(size.intValue() - 1));

            symbol.render(new ViewGraphics(g2d), outline, fill, new HashMap());

            g2d.dispose();

            // The 90 passed with the format is presumably an encoder quality setting; GetLogo
            // passes 100.
            return new ImageResponse(image, query2.getParameterValue(formatParameter), 90);
        }
        if (requestName.equalsIgnoreCase("ReportProblem")) {
            return reportProblem(header, query, inputStream);
        }
        // Handles the link from the confirmation mail. The report is marked Confirmed, the
        // reporter is thanked once, and the helpdesk is mailed if it has not been already. An HTML
        // thank-you page is returned. Opening the link again only re-serves the page, because both
        // mails are guarded by stored statuses.
        if (requestName.equalsIgnoreCase("ConfirmReport")) {
            HTTPQuery query2 = query;

            String reportId = query2.getParameterValue(reportIdParameter);
            if ((reportId == null) || (reportId.length() == 0)) {
                return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "missing_parameter", "No report ID was specified.");
            }
            File file;
            // getReportFile throws for ids that would change the file name; this turns that into a
            // 400 reply.
            try {
                file = getReportFile(reportId);
            } catch (IllegalArgumentException e) {
                return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_parameter", "The specified report-id is not valid.");
            }
            if (!file.exists()) {
                return createErrorDocument("report_does_not_exist", "The specified report-id does not exist.");
            }
            // Captured before setReportStatus, because afterwards it would always be true and the
            // thank-you mail would never be sent.
            boolean alreadyConfirmed = hasReportStatus(reportId, confirmedStatus);
            setReportStatus(reportId, confirmedStatus);

            Document document = readReport(reportId);

            Address[] userMail = getUserAddresses(document);
            InternetAddress[] fromMail = InternetAddress.parse(this.publisherService.getMailConfiguration().getPublisherMail());
            Address[] toMail = InternetAddress.parse(this.publisherService.getMailConfiguration().getHelpdeskMail());

            String userFirstName = XMLDocuments.getChildValue(document, "ProblemReport/UserFirstName", null);
            String userLastName = XMLDocuments.getChildValue(document, "ProblemReport/UserLastName", null);
            String comment = XMLDocuments.getChildValue(document, "ProblemReport/Comment", null);

            if (!alreadyConfirmed) {
                sendNotificationMail("confirmation1_thankyou", fromMail, userMail, null, reportId, document, false);
            }

            // The && short-circuits, so no helpdesk mail is attempted when SentToHelpdesk already
            // exists. A failed send leaves the status unset for checkProblemReports to retry.
            boolean helpdeskMailSent = !hasReportStatus(reportId, sentToHelpdeskStatus) && sendNotificationMail("helpdesk", fromMail, toMail, userMail, reportId, document, true);
            if (helpdeskMailSent) {
                setReportStatus(reportId, sentToHelpdeskStatus);
            }
            // The page is HTML, so the report values are escaped here, unlike in the plain-text
            // mail templates.
            File file2 = new File(this.publisherService.getProblemReportConfigDirectory(),
                    "confirmation1_thankyou.html");
            String mailText = Files.readText(file2);
            if (userFirstName != null) {
                mailText = mailText.replace("{FirstName}", escapeHtml(userFirstName));
            }
            if (userLastName != null) {
                mailText = mailText.replace("{LastName}", escapeHtml(userLastName));
            }
            if (comment != null) {
                mailText = mailText.replace("{Comment}", escapeHtml(comment));
            }

            return new RawResponse("text/html", mailText.getBytes());
        }
        // Returns the configured logo icon as PNG. An unknown name, or a logo without an icon,
        // gives a 404.
        if (requestName.equalsIgnoreCase("GetLogo")) {
            HTTPQuery query2 = query;

            String logoName = query2.getParameterValue(LOGO_NAME);
            if (logoName == null) {
                return new ErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "missing_parameter", "Missing parameter '" + LOGO_NAME.getName() + "'");
            }
            PublicationLogo logo = getPublisherService().findLogo(logoName);
            if ((logo == null) || (logo.icon == null)) {
                return new ErrorResponse(HttpURLConnection.HTTP_NOT_FOUND, "not_found", "No logo found with name '" + logoName + "'");
            }
            return new ImageResponse(logo.icon, "png", 100);
        }
        if (requestName.equalsIgnoreCase("FindActivationKey")) {
            return findActivationKey(query);
        }
        // Returns null and does nothing more, the same result as an unrecognised request name.
        if (requestName.equalsIgnoreCase("TouchSession")) {
            return null;
        }
        return null;
    }
}
