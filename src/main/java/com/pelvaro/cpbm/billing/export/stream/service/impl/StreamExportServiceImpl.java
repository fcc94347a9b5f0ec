/*
 * Loads stream configurations from the billing-export XML and turns each stream result into a file
 * that is exported locally and remotely. initialize parses the XML into a name-keyed map of
 * StreamConfiguration. It then makes sure a "stream_sequence" exists, plus one
 * "<streamName>_sequence" per stream. getStreamConfiguration hands out a fresh instance built from
 * a copy of the stored configuration. process names a temp file and an export file from patterns.
 * It transforms the result through the stream's XSL into the temp file under "tmp", copies that
 * into "target" and sends it on with RemoteTransfer. The sequences created during initialize are
 * what getFileName draws from, so initialize must run before process.
 */
package com.pelvaro.cpbm.billing.export.stream.service.impl;

import com.pelvaro.cpbm.billing.export.model.BillingExport;
import com.pelvaro.cpbm.billing.export.model.ExportStream;
import com.pelvaro.cpbm.billing.export.model.Sequence;
import com.pelvaro.cpbm.billing.export.model.StreamConfiguration;
import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.service.StreamExportService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.util.CssdkConstants;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.SequenceService;
import com.galvedex.service.exceptions.BillingExportJobException;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.Transformer;
import com.galvedex.utils.transfer.RemoteTransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service("streamExportService")
public class StreamExportServiceImpl implements StreamExportService, CustomizationInitializerService {

    private static final Logger logger = Logger.getLogger(StreamExportServiceImpl.class);

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Filled by initialize from the XML. Until then, and when no config stream is available, the
     * map is empty and every lookup returns null.
     */
    private Map<String, StreamConfiguration> streamConfigurationMap = new LinkedHashMap<String, StreamConfiguration>();

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private Configuration config;

    @Override
    public StreamConfigurationInstance getStreamConfiguration(String name) {
        StreamConfiguration streamConfiguration = streamConfigurationMap.get(name);
        if (streamConfiguration == null)
            return null;

        // The configuration is copied field by field so each instance gets its own
        // StreamConfiguration object. The copy reuses the same sequence list object.
        StreamConfiguration targetStreamConfiguration = new StreamConfiguration(streamConfiguration.getStreamName(),
                streamConfiguration.getFileNamePattern(), streamConfiguration.getTransformxsl(),
                streamConfiguration.getBatchSize(), streamConfiguration.getSequenceList(),
                streamConfiguration.getExportURL());
        StreamConfigurationInstance streamConfigurationInstance = new StreamConfigurationInstance(
                targetStreamConfiguration);
        return streamConfigurationInstance;
    }

    @Override
    public void initialize() {
        logger.trace("###initialize-StreamExportService-starts###");
        // When no billing-export config is available, parsing is skipped, but the shared
        // "stream_sequence" is still created below.
        InputStream inputStream = customizationResourceService.getBillingExportConfig();

        if (inputStream != null) {

            BillingExport billingExport = unmarshallXml(inputStream);
            // The parsed result replaces the initial map instead of being merged into it.
            streamConfigurationMap = getStreamConfigurationMap(billingExport);

            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error("Error closing StreamExportService stream.", e);
            }
        }
        createBillingSequence();
        logger.trace("###initialize-StreamExportService-ends###");
    }

    @Override
    public void process(StreamResult targetTransformObj, StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("process() starts for ###" + streamConfigurationInstance.getStreamConfiguration().getStreamName());
        try {
            // The temp name is built under the pseudo-stream "stream", so its "%s" draws from the
            // shared "stream_sequence". Example: stream DailyPaymentFailureStream gives a pattern
            // "DailyPaymentFailureStream_temp_%d_%s" with a date and the next shared sequence
            // value filled in.
            String tempFileName = getFileName("stream", streamConfigurationInstance.getStreamConfiguration()
                    .getStreamName()
                    + "_temp_%d_%s");

            // The export name uses the stream's own pattern and, if it has "%s", that stream's own
            // "<streamName>_sequence". Each call therefore consumes a value.
            String exportFileName = getFileName(streamConfigurationInstance.getStreamConfiguration().getStreamName(),
                    streamConfigurationInstance.getStreamConfiguration().getFileNamePattern());

            // This is the per-channel subfolder set by the stream's getData. When it is null or
            // empty, files go directly under tmp and target.
            String folderName = (String) streamConfigurationInstance.getStreamProperty("FOLDER_NAME_KEY");

            File file = createBatchFile(streamConfigurationInstance.getStreamConfiguration().getStreamName(),
                    folderName, targetTransformObj, tempFileName, streamConfigurationInstance.getStreamConfiguration()
                            .getTransformxsl());
            // A null file means the transform failed. That failure was already logged, and nothing
            // is exported for this batch.
            if (file != null) {
                exportBatchFile(file, exportFileName, folderName, streamConfigurationInstance.getStreamConfiguration()
                        .getStreamName(), streamConfigurationInstance.getStreamConfiguration().getExportURL());
            }
        } catch (NoSuchSequenceException e) {
            throw new BillingExportJobException("NoSuchSequenceException", e);
        } catch (MaximumBoundException e) {
            throw new BillingExportJobException("MaximumBoundException", e);
        } catch (MinimumBoundException e) {
            throw new BillingExportJobException("MinimumBoundException", e);
        } catch (IOException e) {
            throw new BillingExportJobException("IOException", e);
        } catch (Exception e) {
            throw new BillingExportJobException("Exception", e);
        }
        logger.debug("process() ends for ###" + streamConfigurationInstance.getStreamConfiguration().getStreamName());
    }

    /**
     * Copies the temp file to <exportDirectory>/<stream>/target[/<folder>]/<exportFileName>. It
     * then hands the copy's absolute path to RemoteTransfer along with the global export URL and
     * the stream's own export URL. The temp file is deleted only after the transfer returns, so a
     * copy or transfer IOException leaves it in tmp.
     */
    private void exportBatchFile(File file, String exportFileName, String folderName, String streamName,
            String exportURL) throws IOException {
        String localDirectoryPath = config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory);
        String folderLocation = null;
        if (StringUtils.isNotEmpty(folderName)) {
            folderLocation = checkFolderExists(localDirectoryPath + File.separator + streamName + File.separator
                    + "target" + File.separator + folderName, streamName);
        } else {
            folderLocation = checkFolderExists(localDirectoryPath + File.separator + streamName + File.separator
                    + "target", streamName);
        }
        File exportFile = new File(folderLocation + File.separator + exportFileName);
        FileCopyUtils.copy(file, exportFile);
        logger.info("..batch file written to." + exportFile.getAbsolutePath());

        String exportConfigUrl = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_URL);
        String targetUrl = exportURL;
        String sourceUrl = exportFile.getAbsolutePath();
        RemoteTransfer.exportFile(exportConfigUrl, targetUrl, sourceUrl);
        file.delete();

    }

    /**
     * Writes the XSL transform of the result into
     * <exportDirectory>/<stream>/tmp[/<folder>]/<fileName>. The XSL is loaded as a classpath
     * resource. Any exception from the transform is caught and turned into a null return instead
     * of being thrown.
     */
    private File createBatchFile(String streamName, String folderName, Object targetTransformObj, String fileName,
            String transformxsl) {
        String localDirectoryPath = config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory);
        String tempFolderLocation = null;
        if (StringUtils.isNotEmpty(folderName)) {
            tempFolderLocation = checkFolderExists(localDirectoryPath + File.separator + streamName + File.separator
                    + "tmp" + File.separator + folderName, streamName);
        } else {
            tempFolderLocation = checkFolderExists(localDirectoryPath + File.separator + streamName + File.separator
                    + "tmp", streamName);
        }
        File file = new File(tempFolderLocation + File.separator + fileName);
        InputStream fis = customizationResourceService.getClasspathResource(transformxsl);
        boolean batchFileCreated = true;
        try {
            Transformer.transform(targetTransformObj, file, fis);
        } catch (Exception e) {
            logger.error("MinimumBoundException createBatchFile .", e);
            batchFileCreated = false;

        }

        if (batchFileCreated) {
            logger.debug("batch file created with file name.." + file.getAbsolutePath());
            return file;
        } else {
            logger.debug("batch file creation failed.." + fileName);
            return null;
        }

    }

    /**
     * Fills "%d" with today's date string and "%s" with the next value of "<streamName>_sequence",
     * and does both when both appear. A pattern with neither placeholder goes through the date
     * branch, finds nothing to replace and comes back unchanged, with no sequence value consumed.
     */
    private String getFileName(String streamName, String fileNamePattern) throws NoSuchSequenceException,
            MaximumBoundException, MinimumBoundException {

        boolean seq = StringUtils.contains(fileNamePattern, "%s");
        boolean date = StringUtils.contains(fileNamePattern, "%d");
        String fileName = fileNamePattern;
        String[] searchPattern = null;
        String[] replacement = null;

        String dateFormat = null;
        String sequence = null;
        if (seq && date) {
            searchPattern = new String[] { "%d", "%s" };
            dateFormat = DateUtils.getSimpleDateString(new Date());
            sequence = sequenceService.nextValue(streamName + "_sequence");
            replacement = new String[] { dateFormat, sequence };
        } else if (seq) {
            searchPattern = new String[] { "%s" };
            sequence = sequenceService.nextValue(streamName + "_sequence");
            replacement = new String[] { sequence };
        } else {
            searchPattern = new String[] { "%d" };
            dateFormat = DateUtils.getSimpleDateString(new Date());
            replacement = new String[] { dateFormat };
        }

        if (searchPattern != null)
            fileName = StringUtils.replaceEach(fileNamePattern, searchPattern, replacement);
        return fileName;
    }

    /**
     * Returns folderPath if it already exists as a directory or if mkdirs creates it. Otherwise it
     * returns a fallback under the temporary application resources path, named by the second
     * argument, which callers pass as the stream name. In that fallback case the channel subfolder
     * is not part of the returned path.
     */
    private String checkFolderExists(String folderPath, String folderName) {
        String finalFileName = null;
        File f = new File(folderPath);
        if (f.exists() && f.isDirectory()) {
            logger.debug(folderName + "....checkFolderExists  folderPath does exists...");
            finalFileName = folderPath;
        } else {
            boolean directoryCreated = f.mkdirs();
            if (!directoryCreated) {
                finalFileName = CssdkConstants.TEMPORARY_APPLICATION_RESOURCES_PATH + File.separator + folderName
                        + File.separator;
                File f1 = new File(finalFileName);
                directoryCreated = f1.mkdirs();
            } else {
                finalFileName = folderPath;
            }
        }
        return finalFileName;
    }

    private Map<String, StreamConfiguration> getStreamConfigurationMap(BillingExport billingExport) {
        // Streams are keyed by name, so when two XML streams share a name the later one replaces
        // the earlier.
        Map<String, StreamConfiguration> streamConfigurationMap = new HashMap<String, StreamConfiguration>();

        for (ExportStream exportStream : billingExport.getExportStream()) {
            StreamConfiguration streamConfiguration = createStreamConfiguration(exportStream);
            logger.trace("...Streams..." + streamConfiguration);
            streamConfigurationMap.put(streamConfiguration.getStreamName(), streamConfiguration);
        }

        return streamConfigurationMap;
    }

    /**
     * Builds one configuration from an XML stream element. A missing batch, export or file element
     * leaves batch size, export URL or pattern and XSL null. Sequence ids are kept in document
     * order, which becomes the ORDER BY order used by streams.
     */
    private StreamConfiguration createStreamConfiguration(ExportStream exportStream) {

        String streamName = exportStream.getName();
        Integer batchSize = null;
        String exportURL = null;
        String fileNamePattern = null;
        String transformxsl = null;

        List<String> sequenceList = new ArrayList<String>();

        if (exportStream.getBatch() != null) {
            batchSize = exportStream.getBatch().getSize();
        }

        if (exportStream.getExport() != null) {
            exportURL = exportStream.getExport().getUrl();
        }

        if (exportStream.getFile() != null) {
            fileNamePattern = exportStream.getFile().getPattern();
            transformxsl = exportStream.getFile().getTransformxsl();
        }

        if (CollectionUtils.isNotEmpty(exportStream.getSequence())) {
            for (Sequence sequence : exportStream.getSequence()) {
                sequenceList.add(sequence.getId());
            }
        }

        StreamConfiguration streamConfiguration = new StreamConfiguration(streamName, fileNamePattern, transformxsl,
                batchSize, sequenceList, exportURL);
        return streamConfiguration;
    }

    /**
     * Reads the XML through a StAX reader configured below and unmarshals it into BillingExport. A
     * JAXB or StAX failure is logged at debug level and yields null.
     */
    private BillingExport unmarshallXml(InputStream fis) {
        BillingExport billingExport = null;
        JAXBContext jc;
        try {
            jc = JAXBContext.newInstance(BillingExport.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(fis);
            billingExport = (BillingExport) unmarshaller.unmarshal(xmlStreamReader);
        } catch (JAXBException | XMLStreamException e) {
            logger.debug(e);
        }

        return billingExport;
    }

    /**
     * The shared "stream_sequence" is ensured first because every temp file name draws from it.
     * Then one "<streamName>_sequence" is ensured for each configured stream, matching the names
     * getFileName asks for.
     */
    private void createBillingSequence() {
        boolean exists = checkSequenceExistence("stream_sequence");
        if (!exists) {
            createSequence("stream_sequence");
        }
        for (Map.Entry<String, StreamConfiguration> entry : streamConfigurationMap.entrySet()) {
            String sequenceName = entry.getValue().getStreamName() + "_sequence";
            exists = checkSequenceExistence(sequenceName);
            if (!exists) {
                createSequence(sequenceName);
            }

        }
    }

    /**
     * A NoSuchSequenceException raised while creating the sequence is logged and not rethrown, so
     * initialization goes on to the other sequences.
     */
    private void createSequence(String sequenceName) {
        try {
            logger.trace("### creating sequence###" + sequenceName);

            com.galvedex.model.Sequence sequence = new com.galvedex.model.Sequence(sequenceName);
            sequenceService.createSequence(sequence);

        } catch (NoSuchSequenceException e) {
            logger.error(sequenceName + "--Sequence creation failed..", e);
        }

    }

    /**
     * Existence is inferred only from whether the lookup throws NoSuchSequenceException. Any other
     * outcome of the lookup counts as the sequence existing.
     */
    private boolean checkSequenceExistence(String sequenceName) {
        boolean exist = true;
        try {
            sequenceService.findBySequenceName(sequenceName);

        } catch (NoSuchSequenceException e) {
            logger.trace(sequenceName + "--Sequence does not exists");
            exist = false;
        }

        return exist;
    }

}
