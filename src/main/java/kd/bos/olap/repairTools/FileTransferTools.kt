/*
 * Name parsing for transfer files plus upload, download and listing over an SshTransferTools
 * connection. Uploads first make sure every remote destination directory exists, creating it
 * segment by segment, and then hand the file or pair list to a single put call. Downloads create
 * local destination folders with mkdirs before one get call. The parsers cut lsn values out of
 * file names by splitting on "/", "." and separators.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.nio.file.Path
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths

/**
 * 1.upload：上传文件
 * 2.upload：上传文件集合
 * 3.download：下载文件
 * 4.getLocalFileList：获取本地文件列表
 * 5.getRemoteFileList：获取远程文件列表
 * 6.getRedoLsn：获取日志文件名称中的lsn序列号
 */
class FileTransferTools {

    companion object {
        /**
         * 获取文件名
         */
        fun getFileName(filePath: String): String {
            return filePath.split("/").last()
        }

        /**
         * 获取文件名后缀
         */
        private fun getFileExtension(file: String): String {
            // With no dot the whole name comes back, so the removeSuffix in getFileNameWithOutExt
            // finds nothing to strip and returns the name unchanged.
            return getFileName(file).split(".").last()
        }
        /**
         * 获取文件名前缀
         */
        fun getFileNameWithOutExt(file: String): String {
            return getFileName(file).removeSuffix(".${getFileExtension(file)}")
        }
        /**
         * 获取redo文件的结束lsn
         */
        fun getRedozEndLsn(fileName:String):String{
            // For "000_12-000_34.redo" the base is "000_12-000_34", part [1] is "000_34" and the
            // result is "00034"; a name without "-" throws IndexOutOfBoundsException.
            return getFileNameWithOutExt(fileName).split("-")[1].replace("_","")
        }
        /**
         * 获取redo文件名称中的lsn
         */
        fun getRedoLsn(fileName:String):String{
            return getFileNameWithOutExt(fileName).replace("_","")
        }
        /**
         * 获取Log文件的结束lsn
         */
        fun getLogEndLsn(logName:String):String{
           // For "log_5_9.txt" the base splits into log, 5, 9, giving end "9" here and start "5"
           // in getLogStartLsn.
           return getFileNameWithOutExt(logName).split("_").last()
        }
        /**
         * 获取Log文件的开始lsn
         */
        fun getLogStartLsn(logName:String):String{
            return getFileNameWithOutExt(logName).split("_")[1]
        }

        /**
         * File.delete signals failure by returning false, which is ignored; only a thrown
         * exception stops the loop, and files after it are left untouched.
         */
        fun deleteFile(files: List<String>) {
            for (file in files) {
                try {
                    Paths.toFile(file).delete()
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(Res.format(Res.fileTransferTools_1, file))
                }
            }
        }
        /**
         * 检测远程文件路径是否不存在
         */
        private fun isRemotePathNotExist(sshTransferTools: SshTransferTools, path: String): Boolean {
            // A path is treated as absent when its listing is empty, so an existing empty
            // directory also counts as absent.
            return sshTransferTools.getFileList(path).isEmpty()
        }

        private fun isLocalPathNotExist(path: String): Boolean {
            return !Paths.toFile(path).exists()
        }

        /**
         * 创建远程目录
         */
        private fun mkdir(sshTransferTools: SshTransferTools, path: String) {
            // Each segment is appended with a leading "/", so "x/y" checks and creates "/x" and
            // then "/x/y", creating only the prefixes whose listing is empty.
            val split = "/"
            val parts: List<String> =path.split(split)
            var currentPath = ""
            for (part in parts) {
                currentPath += "$split$part"
                if (isRemotePathNotExist(sshTransferTools, currentPath)) {
                    sshTransferTools.mkdir(currentPath);
                }
            }
        }
        /***
         * 上传单个文件
         */
        fun upload(sshTransferTools: SshTransferTools, src: String, des: String) {
            // des is handled as a directory: it is created before the file is put into it.
            if (isRemotePathNotExist(sshTransferTools, des)) {
                mkdir(sshTransferTools, des)
            }
            sshTransferTools.putFile(src, des)
        }

        /***
         * 上传文件list
         */
        fun upload(sshTransferTools: SshTransferTools, files: List<Pair<String, String>>) {
            // Every destination is ensured before the single batch call, so no put in the batch
            // targets a missing directory.
            for (file in files) {
                if(isRemotePathNotExist(sshTransferTools, file.second)){
                    mkdir(sshTransferTools,file.second)
                }
            }
            sshTransferTools.batchPutFile(files)
        }
        /***
         * 下载远程文件list
         */
        fun download(sshTransferTools: SshTransferTools, files: List<Pair<Path,Path>>) {
            // Paths are turned into strings because the transfer calls take strings; the second
            // element of each pair is the local target folder.
            val pathFiles = files.map { Pair(it.first.toString(),it.second.toString()) };
            for (file in pathFiles) {
                if(isLocalPathNotExist(file.second)){
                    File(file.second).mkdirs();
                }
            }
            sshTransferTools.batchGetFile(pathFiles);
        }
        /***
         * 下载远程文件
         */
        fun download(sshTransferTools: SshTransferTools,src: String, des: String) {
            if(isLocalPathNotExist(des)){
                Paths.toFile(des).mkdirs();
            }

            sshTransferTools.getFile(src, des);
        }
        fun getLocalFileList(path: Path, isDirectory:Boolean=false, ext:String=""):List<String>{
            val files = path.toFile().listFiles()
            // listFiles gives null when the path is not a readable directory, which turns into an
            // empty list.
            if(files == null) return listOf()
            val originFileList = files.filter{
                // When directories are requested ext is ignored; otherwise an empty ext keeps
                // every regular file and a non-empty one is a plain suffix match on the name.
                if (isDirectory){
                    it.isDirectory
                }
                else{
                    it.isFile && (ext.isEmpty() || it.name.endsWith(ext))
                }
            }
            return originFileList.map { it.name }
        }

        fun getRemoteFileList(sshTransferTools: SshTransferTools, path: Path, isDirectory:Boolean=false,ext:String=""): List<String> {
            val fileList = sshTransferTools.getFileList(path.toString())
            // Same filtering as the local listing, but based on the remote entries' directory and
            // regular-file attributes.
            val originFileList = fileList.filter{
                if (isDirectory){
                    it.attrs.isDir
                }
                else{
                    it.attrs.isReg && (ext.isEmpty() || it.filename.endsWith(ext))
                }
            }
            return originFileList.map { it.filename }
        }
    }
}
