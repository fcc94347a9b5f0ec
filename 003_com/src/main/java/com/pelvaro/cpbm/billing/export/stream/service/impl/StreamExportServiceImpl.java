/*
 * Loads the stream export settings from the billing export XML, keeps them in a map keyed by
 * stream name, and writes StreamResult objects out as export files. A caller gets a per-call copy
 * of a stream's settings with getStreamConfiguration and passes it to process. process builds a
 * temp name and an export name from sequence values and the date, transforms the result object
 * through the stream's XSL into a tmp folder, copies the file to a target folder and hands it to
 * RemoteTransfer. initialize must run first: until then the map is empty and the sequences that
 * getFileName reads may not exist.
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
public class StreamExportServiceImpl implements StreamExportService,CustomizationInitializerService
{
    private static final Logger                        logger = Logger.getLogger(StreamExportServiceImpl.class);
    @Autowired
    private CustomizationResourceService               customizationResourceService;
    
    /**
     * Stream settings keyed by stream name. initialize replaces this map with the one built from
     * the XML, so it stays empty, and lookups return null, when no config stream is available.
     */
    private Map<String, StreamConfiguration> streamConfigurationMap = new LinkedHashMap<String, StreamConfiguration>();
    
    @Autowired
    private SequenceService sequenceService;
    
    @Autowired
    private Configuration config;
    
    /**
     * Returns null for an unknown name. Otherwise it wraps a new StreamConfiguration built from
     * the stored values, so the map entry itself is not handed out. The sequence list is passed by
     * reference, so that list is still shared with the stored entry.
     */
    public StreamConfigurationInstance getStreamConfiguration(String name)
    {
        StreamConfiguration streamConfiguration = streamConfigurationMap.get(name);
        if (streamConfiguration == null)
            return null;
        StreamConfiguration targetStreamConfiguration = new StreamConfiguration(streamConfiguration.getStreamName(),streamConfiguration.getFileNamePattern(), streamConfiguration.getTransformxsl(), streamConfiguration.getBatchSize(), streamConfiguration.getSequenceList(), streamConfiguration.getExportURL());
        StreamConfigurationInstance streamConfigurationInstance = new StreamConfigurationInstance(targetStreamConfiguration);
        return streamConfigurationInstance;
    }
    
    
    /**
     * Called through CustomizationInitializerService. The map is filled before
     * createBillingSequence runs because that method creates one sequence per entry in it.
     */
    public void initialize()
    {
        logger.debug("###initialize-StreamExportService-starts###");
        InputStream inputStream = customizationResourceService.getBillingExportConfig();
        if (inputStream != null)
        {
            // Any parse failure makes unmarshallXml return null rather than throw.
            BillingExport billingExport = unmarshallXml(inputStream);
            streamConfigurationMap = getStreamConfigurationMap(billingExport);
            try {
                inputStream.close();
            }catch(IOException e)
            {
                logger.error("Error closing StreamExportService stream.", e);
            }
        }
        // Runs even when no config stream was found; in that case only the shared
        // "stream_sequence" is created.
        createBillingSequence();
        logger.debug("###initialize-StreamExportService-ends###");
    }

    /**
     * Implements template method for stream export . export stream as per the
     * billing configuration file.
     */
    
    
    public void process(StreamResult targetTransformObj,StreamConfigurationInstance streamConfigurationInstance)
    {
        logger.debug("process() starts for ###" + streamConfigurationInstance.getStreamConfiguration().getStreamName());
        try
        {
            // The temp name always draws from the shared "stream_sequence". For a stream named
            // "invoice" it becomes "invoice_temp_" followed by the date string, "_" and the next
            // sequence value.
            String tempFileName = getFileName("stream", streamConfigurationInstance.getStreamConfiguration().getStreamName() + "_temp_%d_%s");
            // Both names are computed before the transform, so both sequences advance even when
            // the transform later fails.
            String exportFileName = getFileName(streamConfigurationInstance.getStreamConfiguration().getStreamName(),
                    streamConfigurationInstance.getStreamConfiguration().getFileNamePattern());
            File file = createBatchFile(streamConfigurationInstance.getStreamConfiguration().getStreamName(), targetTransformObj,  tempFileName,
                    streamConfigurationInstance.getStreamConfiguration().getTransformxsl());
            // A null file means the transform failed and was already logged; nothing is exported
            // and no exception reaches the caller.
            if (file != null)
            {
                exportBatchFile(file, exportFileName, streamConfigurationInstance.getStreamConfiguration().getStreamName(),streamConfigurationInstance.getStreamConfiguration().getExportURL());
            }
        }
        catch (NoSuchSequenceException e)
        {
            // process declares no throws clause, so each failure is rethrown as the unchecked
            // BillingExportJobException, with the caught type's name as the message.
            throw new BillingExportJobException("NoSuchSequenceException", e);
        }
        catch (MaximumBoundException e)
        {
            throw new BillingExportJobException("MaximumBoundException", e);
        }
        catch (MinimumBoundException e)
        {
            throw new BillingExportJobException("MinimumBoundException", e);
        }
        catch (IOException e)
        {
            throw new BillingExportJobException("IOException", e);
        }
        catch (Exception e)
        {
            throw new BillingExportJobException("Exception", e);
        }
        logger.debug("process() ends for ###" + streamConfigurationInstance.getStreamConfiguration().getStreamName());
    }

    /**
     * Copies the temp file to <export directory>/<stream>/target/<exportFileName>. It then passes
     * the configured export URL, the stream's own URL and the copy's absolute path to
     * RemoteTransfer.
     */
    private void exportBatchFile(File file, String exportFileName,String streamName,String exportURL) throws IOException
    {
        String localDirectoryPath = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory);
        String folderLocation = checkFolderExists(localDirectoryPath+File.separator+streamName+File.separator+"target",streamName);
        File exportFile = new File(folderLocation+File.separator+exportFileName);
        FileCopyUtils.copy(file, exportFile);
        logger.info("..batch file written to."+ exportFile.getAbsolutePath());
        String exportConfigUrl = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_URL);
        String targetUrl = exportURL;
        String sourceUrl = exportFile.getAbsolutePath();
        RemoteTransfer.exportFile(exportConfigUrl,targetUrl,sourceUrl);
        // The temp file is deleted only when the copy and the transfer return without throwing;
        // the copy in the target folder is kept.
        file.delete();
    }
    

    /**
     * Writes the transformed result into <export directory>/<stream>/tmp/<fileName>, with the XSL
     * loaded from the classpath by name. Returns the file on success, or null after logging any
     * exception from the transform.
     */
    private File createBatchFile(String streamName, Object targetTransformObj , String fileName, String transformxsl)
    {
        String localDirectoryPath = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory);
        String tempFolderLocation = checkFolderExists(localDirectoryPath+File.separator+streamName+File.separator+"tmp",streamName);
        File file = new File(tempFolderLocation+File.separator+fileName);  
        InputStream fis = customizationResourceService.getClasspathResource(transformxsl);
        boolean batchFileCreated = true;
        try
        {
            Transformer.transform(targetTransformObj, file, fis);
        }
        catch (Exception e)
        {
            logger.error("MinimumBoundException createBatchFile .",e);
            batchFileCreated = false;
        }
        if (batchFileCreated)
        {
            logger.debug("batch file created with file name.."+file.getAbsolutePath());
            return file;
        }
        else
        {   
            logger.debug("batch file creation failed.."+fileName);
            return null;
        }
          
    }

    /**
     * Fills a name pattern: "%d" becomes the current date string and "%s" becomes the next value
     * of the named sequence. With both, "%d" takes the date and "%s" the sequence, so the pattern
     * "x_%d_%s" yields "x_" + date + "_" + sequence.
     */
    private String getFileName(String streamName, String fileNamePattern) throws NoSuchSequenceException, MaximumBoundException,
            MinimumBoundException
    {
        // StringUtils.contains returns false for a null pattern, so a null pattern takes the date
        // branch and replaceEach returns null.
        boolean seq = StringUtils.contains(fileNamePattern, "%s");
        boolean date = StringUtils.contains(fileNamePattern, "%d");
        String fileName = fileNamePattern;
        String[] searchPattern = null;
        String[] replacement = null;
        String dateFormat = null;
        String sequence = null;
        if (seq && date)
        {
            searchPattern = new String[] { "%d", "%s" };
            dateFormat = DateUtils.getSimpleDateString(new Date());
            sequence =  sequenceService.nextValue(streamName + "_sequence");
            replacement = new String[] { dateFormat, sequence };
        }
        else if (seq)
        {
            searchPattern = new String[] { "%s" };
            sequence =  sequenceService.nextValue(streamName + "_sequence");
            replacement = new String[] { sequence };
        }
        else
        {
            // Also reached when the pattern has neither placeholder. replaceEach then finds
            // nothing to replace and returns the pattern unchanged.
            searchPattern = new String[] { "%d" };
            dateFormat = DateUtils.getSimpleDateString(new Date());
            replacement = new String[] { dateFormat };
        }
        if (searchPattern != null)
        {
            fileName = StringUtils.replaceEach(fileNamePattern, searchPattern, replacement);
        }
        return fileName;
    }
    
    /**
     * Returns folderPath when it exists as a directory or mkdirs creates it. Otherwise it returns
     * TEMPORARY_APPLICATION_RESOURCES_PATH/<folderName>/ with a trailing separator.
     */
    private String checkFolderExists(String folderPath,String folderName)
    {
        String finalFileName = null;
        File f = new File(folderPath); 
        if(f.exists() && f.isDirectory())
        {
            logger.debug(folderName+"....checkFolderExists  folderPath does exists...");
            finalFileName = folderPath;
        }
        else
        {
            boolean directoryCreated = f.mkdirs(); 
            if(!directoryCreated)
            {
                // fall back to the temporary application resources path
                finalFileName = CssdkConstants.TEMPORARY_APPLICATION_RESOURCES_PATH + File.separator+folderName+File.separator;
                // The fallback path depends only on folderName, so the tmp and target folders of
                // one stream fall back to the same directory. The path is returned whether or not
                // this mkdirs succeeds.
                File f1 = new File(finalFileName);
                directoryCreated = f1.mkdirs();
            }
            else
            {
                finalFileName = folderPath;
            }
        }
        return finalFileName;
    }
    

    /**
     * Builds a fresh HashMap from the parsed XML. If two streams share a name, the later one
     * replaces the earlier entry.
     */
    private Map<String, StreamConfiguration> getStreamConfigurationMap(BillingExport billingExport)
    {
        Map<String, StreamConfiguration> streamConfigurationMap = new HashMap<String, StreamConfiguration>();
        for (com.pelvaro.cpbm.billing.export.model.ExportStream exportStream : billingExport.getExportStream())
        {
            
            StreamConfiguration streamConfiguration = createStreamConfiguration(exportStream);
            logger.debug("...Streams..."+streamConfiguration);
            streamConfigurationMap.put(streamConfiguration.getStreamName(), streamConfiguration);
        }
        return streamConfigurationMap;
    }

    /**
     * Missing batch, export or file elements leave the matching fields null rather than failing.
     */
    private StreamConfiguration createStreamConfiguration(ExportStream exportStream)
    {
        String streamName = exportStream.getName();
        Integer batchSize = null;
        String exportURL = null;
        String fileNamePattern = null;
        String transformxsl = null;
        List<String> sequenceList = new ArrayList<String>();
        if (exportStream.getBatch() != null)
            batchSize = exportStream.getBatch().getSize();

        if (exportStream.getExport() != null)
            exportURL = exportStream.getExport().getUrl();

        if (exportStream.getFile() != null)
        {
            fileNamePattern = exportStream.getFile().getPattern();
            transformxsl = exportStream.getFile().getTransformxsl();
        }

        // Only the sequence ids are kept, in document order. The list is empty, never null, when
        // the stream has no sequences.
        if (CollectionUtils.isNotEmpty(exportStream.getSequence()))
        {
            for (com.pelvaro.cpbm.billing.export.model.Sequence sequence : exportStream.getSequence())
                sequenceList.add(sequence.getId());
        }
        StreamConfiguration streamConfiguration = new StreamConfiguration(streamName,fileNamePattern, transformxsl, batchSize,sequenceList, exportURL);
        return streamConfiguration;
    }

    /**
     * Returns null after logging at debug level if the JAXB context cannot be built or the stream
     * cannot be read or unmarshalled.
     */
    private BillingExport unmarshallXml(InputStream fis)
    {
        JAXBContext jc;
        BillingExport billingExport = null;
        try
        {
            jc = JAXBContext.newInstance(BillingExport.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // external entities and DTDs are not resolved
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(fis);
            billingExport = (BillingExport) unmarshaller.unmarshal(xmlStreamReader);
        }
        catch (JAXBException e)
        {
            logger.debug(e);
        }
        catch (XMLStreamException e)
        {
            logger.debug(e);
        }
        return billingExport;
    }
    
    /**
     * Ensures that every sequence getFileName reads exists: the shared "stream_sequence" for temp
     * names, plus "<stream name>_sequence" for each configured stream.
     */
    private void createBillingSequence()
    {
        boolean exists = checkSequenceExistence("stream_sequence");
        if (!exists)
            createSequence("stream_sequence");   
            
        for (Map.Entry<String, StreamConfiguration> entry : streamConfigurationMap.entrySet()) 
        {
            String sequenceName = entry.getValue().getStreamName() + "_sequence";
            exists = checkSequenceExistence(sequenceName);
            if (!exists)
                createSequence(sequenceName);
        }        
    }

    private void createSequence(String sequenceName)
    {
        try 
        {
            logger.debug("### creating sequence###"+ sequenceName);
            com.galvedex.model.Sequence sequence = new com.galvedex.model.Sequence(sequenceName);
            sequenceService.createSequence(sequence);  
            
        } catch(NoSuchSequenceException e)
        {
            // A creation failure is only logged, so initialization continues with the remaining
            // sequences.
            logger.error(sequenceName+"--Sequence creation failed..", e);
        }
            
    }
    
    /**
     * Existence is inferred from the lookup not throwing NoSuchSequenceException; other exceptions
     * from the lookup propagate to the caller.
     */
    private boolean checkSequenceExistence(String sequenceName)
    {
        boolean exist = true;
        try 
        {
            sequenceService.findBySequenceName(sequenceName);   
        } catch(NoSuchSequenceException e)
        {
            logger.debug(sequenceName+"--Sequence does not exists");
            exist = false;
        }    
        return exist;
    }
}
