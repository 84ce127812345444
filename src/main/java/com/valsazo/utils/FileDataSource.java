package com.valsazo.utils;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource.FileDataSourceException;
import androidx.media3.datasource.TransferListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a local file as a data source. Each open (the first, and again after a seek) reads the
 * file from a new stream skipped to the position it requests.
 */
public class FileDataSource implements DataSource {
    private String path;
    private long bytesRead;
    private long bytesRemaining;
    private InputStream stream;

    public FileDataSource(Context context, String path){
        this.path = path;
        bytesRead = 0;

        try {
            // If opening fails, stream stays null; open fails the same way when it opens the file
            // again.
            stream = new DataInputStream(new FileInputStream(path));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            long length = raf.length();
            raf.close();
            // The stream read so far is closed; a new one starts at the requested position.
            close();
            stream = new DataInputStream(new FileInputStream(path));
            stream.skip(dataSpec.position);
            bytesRead = dataSpec.position;
            // An unset length means read to the end of the file: for example, a 5000-byte file
            // opened at 1000 leaves 4000 bytes.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? length - dataSpec.position : dataSpec.length;

            if (bytesRemaining < 0)
                throw new EOFException();
            return bytesRemaining;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        // End of input once the requested length has been consumed.
        if (bytesRemaining == 0)
            return C.RESULT_END_OF_INPUT;

        try {
            int read = stream.read(buffer,
                    offset,
                    (int) Math.min(bytesRemaining, readLength));

            // bytesRemaining counts down, so reading ends at the length set in open.
            bytesRead += read;
            bytesRemaining -= read;
            return read;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() {
        try {
            if(stream != null){
                stream.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
