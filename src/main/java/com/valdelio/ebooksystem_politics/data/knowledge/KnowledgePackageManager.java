/*
 * Packs a folder or a list of files into a zip archive and unpacks archives into a directory,
 * using zip4j with deflate at normal level. A non-empty password adds standard zip encryption.
 * packOrUnpack is the public dispatcher: it reads its positional string arguments by mode, calls
 * packFolder, packFiles or unpack, and turns their 0 or -1 code into a boolean. Before extracting,
 * unpack checks every entry name with isInsideFolder and refuses the whole archive if any entry
 * would land outside the target directory.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class KnowledgePackageManager {

    /**
     * Each mode fixes the layout of paraList; the WITH_PWD modes put the password first and shift
     * every other argument one place later.
     */
    public enum PackMode
    {
        PACK_FOLDER_ENCRYPT_WITH_PWD,
        PACK_FOLDER_ENCRYPT_WITHOUT_PWD,
        PACK_FILES_ENCRYPT_WITH_PWD,
        PACK_FILES_ENCRYPT_WITHOUT_PWD,
        UNPACK_WITH_PWD,
        UNPACK_WITHOUT_PWD
    }
    
    /**
     * Layouts: folder modes [pwd,] zipPath, folderPath; file modes [pwd,] zipPath, file1, file2,
     * ...; unpack modes [pwd,] zipPath, destDir. For example PACK_FILES_ENCRYPT_WITHOUT_PWD with
     * {"out.zip","a.txt","b.txt"} zips a.txt and b.txt into out.zip. An array shorter than the
     * mode needs throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static boolean packOrUnpack(PackMode packMode, String[] paraList)
    {
        boolean result = true;
        
        //算法的参数
        ArrayList<String> srcPathVec = new ArrayList<String>();
        String desPath = "";
        String tmpPara = "";
        String pwd = "**";
        
        //算法的出口
        int errCode = 0;
        
        //起始下标
        int src_idx_begin = 0;
        
        switch (packMode) {
            case PACK_FOLDER_ENCRYPT_WITH_PWD:
                pwd = paraList[0];
                desPath = paraList[1];
                tmpPara = paraList[2];
                errCode = packFolder(tmpPara, desPath, pwd);
                break;
            case PACK_FOLDER_ENCRYPT_WITHOUT_PWD:
                pwd = "";
                desPath = paraList[0];
                tmpPara = paraList[1];
                errCode = packFolder(tmpPara, desPath, pwd);
                break;
            case PACK_FILES_ENCRYPT_WITH_PWD:
                pwd = paraList[0];
                desPath = paraList[1];
                src_idx_begin = 2;
                // Every element from src_idx_begin to the end is a source file, so an array
                // holding only the password and zip path hands packFiles an empty list.
                for (int idx=src_idx_begin; idx<paraList.length; idx++) {
                    tmpPara = paraList[idx];
                    srcPathVec.add(tmpPara);
                }
                
                errCode = packFiles(srcPathVec, desPath, pwd);
                break;
            case PACK_FILES_ENCRYPT_WITHOUT_PWD:
                pwd = "";
                desPath = paraList[0];
                src_idx_begin = 1;
                for (int idx=src_idx_begin; idx<paraList.length; idx++) {
                    tmpPara = paraList[idx];
                    srcPathVec.add(tmpPara);
                }
                
                errCode = packFiles(srcPathVec, desPath, pwd);
                break;
            case UNPACK_WITH_PWD:
                pwd = paraList[0];
                tmpPara = paraList[1];
                desPath = paraList[2];
                errCode = unpack(tmpPara, desPath, pwd);
                break;
            case UNPACK_WITHOUT_PWD:
                pwd = "";
                tmpPara = paraList[0];
                desPath = paraList[1];
                errCode = unpack(tmpPara, desPath, pwd);
                break;
            default:
                break;
        }
        
        // Only 0 counts as success; the helpers report any caught ZipException as -1.
        if (errCode != 0) {
            result = false;
        }
        
        return result;
    }
    
    private static int packFolder(String srcPath, String desPath, String pwd) {
        int ret = 0;
        
        ZipFile zipFile = null;;
        ZipParameters parameters = null;
        try {
            zipFile = new ZipFile(desPath);
            String folderToAdd = srcPath;
            parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            
            // An empty password leaves the entries compressed but unencrypted.
            if(pwd.length() > 0) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(pwd);                
            }
            
            zipFile.addFolder(folderToAdd, parameters);
                        
        } catch (ZipException e) {
            e.printStackTrace();
            ret = -1;
        }
        
        return ret;
    }
    
    private static int packFiles(ArrayList<String> srcPathVec, String desPath, String pwd) {
        int ret = 0;
        
        ZipFile zipFile = null;;
        ZipParameters parameters = null;
        try {
            zipFile = new ZipFile(desPath);
            
            //Initiate Array List
            ArrayList<File> filesToAdd = new ArrayList<File>();
            for (int idx=0; idx<srcPathVec.size(); idx++) {
                String srcFilePath = srcPathVec.get(idx);
                filesToAdd.add(new File(srcFilePath));
            }
            
            //Initiate Zip Parameters which define various  properties such as compression method, etc.
            parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression
            
            if(pwd.length() > 0) {
                //Set the encryption flag to true
                parameters.setEncryptFiles(true);
                //Set the encryption method to Standard Zip Encryption
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                //Set password
                parameters.setPassword(pwd);
            }
            
            zipFile.addFiles(filesToAdd, parameters);
                        
        } catch (ZipException e) {
            e.printStackTrace();
            ret = -1;
        }
        
        return ret;
    }
    
    /**
     * Returns 0 when every entry passed the path check and extraction finished, and -1 when the
     * archive is invalid, has an entry resolving outside desPath, or zip4j throws any other
     * ZipException.
     */
    public static int unpack(String srcPath, String desPath, String pwd) {
        int ret = 0;
        
        ZipFile zipFile = null;;
        try {
            zipFile = new ZipFile(srcPath);
        
            if (!zipFile.isValidZipFile()) {
                throw new ZipException("压缩文件不合法,可能被损坏.");
            }
            // The password is applied only to encrypted archives, so for a plain archive whatever
            // is passed, including an empty string, is ignored.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(pwd);
            }
        
            File desDir = new File(desPath);
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object item : fileHeaders) {
                    FileHeader fileHeader = (FileHeader) item;
                    // All entries are checked before anything is extracted, so one bad name
                    // rejects the archive and extractAll is never reached.
                    if (!isInsideFolder(desDir, fileHeader.getFileName())) {
                        throw new ZipException("压缩文件包含非法路径.");
                    }
                }
            }
        
            zipFile.extractAll(desPath);
            
        } catch (ZipException e) {
            e.printStackTrace();
            ret = -1;
        }
        
        return ret;
    }
    
    /**
     * Resolves entryName against baseDir and compares canonical paths, so "..", "." and symbolic
     * links are resolved before the test. With baseDir /data/out, "a/b.txt" gives
     * /data/out/a/b.txt and passes, while "../x" gives /data/x and fails. Appending the separator
     * keeps /data/outer/x from matching /data/out. A null name or an IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File baseDir, String entryName) {
        if (entryName == null) {
            return false;
        }
        try {
            String basePath = baseDir.getCanonicalPath();
            String entryPath = new File(baseDir, entryName).getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return entryPath.equals(basePath) || entryPath.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }
}
