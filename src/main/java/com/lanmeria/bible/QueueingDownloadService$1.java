package com.lanmeria.bible;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class QueueingDownloadService$1 implements java.lang.Runnable
{

    final QueueingDownloadService service;

    QueueingDownloadService$1(QueueingDownloadService queueingDownloadService)
    {
        service = queueingDownloadService;
    }

    @Override
    public void run()
    {
        int startId;
        do
        {
            String job;
            // The queue is read, and the worker ends, inside the lock, so a job queued after the
            // queue was found empty starts a new worker, and a start since keeps the service.
            synchronized(service.queueLock)
            {
                if (service.queue.size() <= 0)
                {
                    service.worker = null;
                    startId = service.startId;
                    break;
                }
                job = service.queue.getLast();
            }
            String info[] = job.split("===");
            //download to a -temp path first
            File file = new File((new StringBuilder(String.valueOf(info[1]))).append("-temp").toString());
            try
            {
                byte buffer[] = new byte[0x19000];
                HttpURLConnection urlConnection = (HttpURLConnection)(new URL(info[0])).openConnection();
                urlConnection.setConnectTimeout(8000);
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);
                String encoding = urlConnection.getHeaderField("Content-Encoding");
                if(encoding != null && encoding.indexOf("gzip") != -1)
                {
                    inputStream = new GZIPInputStream(inputStream);
                }
                do
                {
                    int bytesRead = inputStream.read(buffer, 0, buffer.length);
                    if(bytesRead == -1)
                        break;
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                } while(true);
                inputStream.close();
                urlConnection.disconnect();
                bufferedOutputStream.close();
                fileOutputStream.close();
                file.renameTo(new File(info[1]));
            }
            catch(MalformedURLException e)
            {
                Log.d("Lanmeria", (new StringBuilder("NetworkImageView - badly formed URL - ")).append(info[0]).toString());
            }
            catch(IOException e)
            {
                Log.d("Lanmeria", (new StringBuilder("NetworkImageView - IO Exception with - ")).append(info[0]).append(", ").append(info[1]).toString());
            }
            //delete the temp file if it was not renamed
            if(file.exists())
                file.delete();
            synchronized(service.queueLock)
            {
                service.queue.remove(job);
            }
        } while(true);
        service.stopSelf(startId);
    }
}
