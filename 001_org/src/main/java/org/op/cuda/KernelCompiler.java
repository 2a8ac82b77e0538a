/*
 * Compiles a CUDA source file to PTX by running nvcc and returns the PTX file's path. The -m32 or
 * -m64 option is chosen from the JVM's data model. The PTX name replaces the source extension with
 * the bit size plus ".ptx". An existing PTX file is returned as is unless overwrite is requested.
 * A nonzero nvcc exit is printed and turned into an IOException that carries nvcc's error output.
 */
package org.op.cuda;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class KernelCompiler
{
	private static String compilePtx(String srcFile,String bitSize,boolean overwritePtxFile)throws IOException{
        int dot = srcFile.lastIndexOf('.');
        if (dot == -1){
            dot = srcFile.length()-1;
        }
        // For "kernel.cu" and bit size "64" this gives "kernel64.ptx".
        String ptxFileName = srcFile.substring(0, dot)+bitSize+".ptx";
        File ptxFile = new File(ptxFileName);
        if(ptxFile.exists()){
        	if(overwritePtxFile){
        		ptxFile.delete();
        		ptxFile = new File(ptxFileName);
        	}
        	else{
        		return ptxFileName;
        	}
        }

        File cuFile = new File(srcFile);
        if (!cuFile.exists()){
            throw new IOException("Input file not found: "+srcFile);
        }
        String modelString = "-m"+bitSize;
        String command="nvcc "+modelString+" -ptx "+cuFile.getPath()+" -o "+ptxFileName;
        System.out.println("Executing\n"+command);
        Process process = Runtime.getRuntime().exec(command);
        // Both output streams are read to their end before waiting for the exit code, and stderr
        // is kept for the exception message.
        String errorMessage = new String(readAllBytes(process.getErrorStream()));
        String outputMessage = new String(readAllBytes(process.getInputStream()));
        int exitValue = 0;
        try{
            exitValue = process.waitFor();
        }catch (InterruptedException e){
        	// The interrupt flag is restored so callers can still see it after the IOException.
        	Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for nvcc output", e);
        }
        if (exitValue != 0){
        	System.out.println("nvcc process exitValue "+exitValue);
        	System.out.println("errorMessage:\n"+errorMessage);
        	System.out.println("outputMessage:\n"+outputMessage);
            throw new IOException("Could not create .ptx file: "+errorMessage);
        }
        System.out.println("Finished creating PTX file");
        return ptxFileName;
	}
	
    public static String preparePtxFile(String cuFileName,boolean overwritePtxFile) throws IOException{
        // Any value other than "32" selects the 64-bit build.
        String modelString = System.getProperty("sun.arch.data.model");
    	// only the running data model: current nvcc rejects -m32
    	if(modelString.equals("32")){
    		return compilePtx(cuFileName,"32",overwritePtxFile);
    	}
    	return compilePtx(cuFileName,"64",overwritePtxFile);
    }
    
    /**
     * Reads in 8192-byte chunks until read returns -1, that is, until the stream is closed.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buffer[] = new byte[8192];
        while (true){
            int n = is.read(buffer);
            if (n == -1){
                break;
            }
            baos.write(buffer, 0, n);
        }
        return baos.toByteArray();
    }
    
}
