package com.sylaza.dnd.util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.lanrira.upload.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**You can extend this class to 
 add your own transform to the filter chain. The default behavior is
 to shrink the dropped images to a prescribed size. You can also ensure
 that the original images are saved to the server filesystem.<br>
 The dimensional properites are img_max_width and img_max_height.
 For graduated shrinking, use img_max_width[0], img_max_width[1] ...
 img_max_height[0], img_max_height[1]. Use the highest amount first.
 Scaling is always done on copies in the temporary directory. 
 Original files are uploaded if upload_unscaled=yes.<br>
 The watermark can be a URL or a string.<br>
 GrayScaling scales to a single source band of gray.*/
public class ScaleUtil extends CommonUtil
{
    /**list of input Files*/
    List inputList;
    /**list of output Files*/
    List outputList;
    /**holds the scale transform computed for the current image. It can
    be used by subclasses to pass to the next transform.*/
    AffineTransform aft;
    /**for output to non-standard supportes image types.*/
    protected String imgOutputType;
    /**for image shrinking*/
    protected Dimension dim_max=new Dimension();
    /**true if graduated shrinking is indicated, i.e., more than one amount
    to scale to, img_max_width[1], etc. Applies only when shrinking. */
    protected boolean multipleImages=true;
    /**If true, upload original, unscaled files to the server filesystem*/
    protected boolean uploadUnscaled=false;
    /**number of passes for image shrinking*/
    protected int pass=0;
    /**sabe the user's tmpdir*/
    protected String tmpdirSaved;
    /**true if indicated by the user via the prpoerties file.*/
    protected boolean addWaterMark;
    /**either an Image or a String. Drawn on scalled images. Can work with
    graduated shrinking.*/
    protected Object waterMark;
    /**indicates that user has specified the use JPEGEncoder*/
    protected boolean useJPegEncoder=false;
    /**for JPEG compression quality*/
    float jpegQuality=1.0f;
    /**if indicated by the user, create an image with a single band of grayscale
    color, instead of the default color bands*/
    protected boolean grayscale=false;
    /**creates a new Scalutil; saves the temporay directory*/
    public ScaleUtil()
    {
        tmpdirSaved=tmpdir;
    }
    /**filters the files.*/
    public List transform(List list)
    {
        String s_maxW,s_maxH;
        
        outputList=new ArrayList(list.size()*2);
        inputList=list;
        if(uploadUnscaled)
        {
            multipleImages=true;
            // The originals go into the output first, so the scaled copies come in addition to
            // them.
            outputList.addAll(list);
        }
        try
        {
            // Passes run until img_max_width[n] and img_max_height[n] are both absent. Pass 0
            // falls back to the plain img_max_width and img_max_height keys when neither indexed
            // key is set.
            for(pass=0;;pass++)
            {
                s_maxW=props.getProperty("img_max_width"+"["+pass+"]");
                s_maxH=props.getProperty("img_max_height"+"["+pass+"]");
                if(pass==0 )
                {
                    if (((s_maxW==null || s_maxW.equals(""))
                    && 
                    (s_maxH==null || s_maxH.equals(""))))
                    {//assume no decimate lists of parameters; single scale
                        s_maxW=props.getProperty("img_max_width");
                        s_maxH=props.getProperty("img_max_height");
                    }
                    else
                        multipleImages=true;
                }
                dim_max.width=(s_maxW!=null && !s_maxW.equals(""))?
                     Integer.parseInt(s_maxW.trim()):-1;
                dim_max.height=(s_maxH!=null && !s_maxH.equals(""))?
                     Integer.parseInt(s_maxH.trim()):-1;
                // With no limits left, a first pass still runs when a watermark or grayscale is
                // wanted, so those apply to unscaled images. Any later empty pass ends the loop.
                if((dim_max.height==-1)&&(dim_max.width==-1))
                {
                      //we don't want to loop forever
                      if(pass==0 && (addWaterMark || grayscale))
                      {
                           scale_images(list);                          
                      }
                      break;
                }
                scale_images(list);       
            }
        } catch (NumberFormatException nfe)
        {
            // A non-numeric size ends all passes, including the current one, and keeps the output
            // already gathered.
            ;//a malformed size ends the passes
        }    
        // A failure that set reject rejects the whole drop, so no part of it is sent.
        return reject ? null : outputList;
    }//transform
    
    /**This utility class is designed only to scale images. It goes through
    the list a second time if 'multipleImages' is indicated; this works
    only if shrinking by a given factor is indicated. Set up the temporary
    file paths so that the scalled photos go into folders based on their
    dimension.*/
    private void scale_images(List list)
    {
        Iterator iter;
        File f, tmp;
        
        waitMessage=props.getProperty("scale_message");
        if(waitMessage==null||waitMessage.equals(""))
        {
            waitMessage=ResourceManager.getMessage("mess.scale")+"\n";
            waitMessage=waitMessage+ResourceManager.getMessage("mess.wait")+"\n";
            if( multipleImages && pass > 0 )
            {
                waitMessage+="Pass "+(pass+1)+"\n";
            }
        }
        show_dialog();
        timer.start();
        iter=list.iterator();
        if(multipleImages)
        {//change the target directory to reflect the decimation level
            // Each pass writes into a folder named after its limits, so graduated sizes don't
            // overwrite each other. For example, 800 by 600 gives tmpdir/800X600/, and a
            // width-only limit of 800 gives tmpdir/800X/.
            tmpdir=tmpdirSaved+File.separator;
            if(dim_max.width>0 )
                tmpdir+=dim_max.width+"X";
            if(dim_max.height>0 )
                tmpdir+=dim_max.height;
            tmpdir+=File.separator;
        }
        tmp=new File(tmpdir);
        if (!tmp.exists()) {
            tmp.mkdirs();
            tmpdir = tmp.getAbsolutePath();
        }
        // The pass folder itself goes into the output ahead of the files scaled into it.
        outputList.add(tmp);
        while(iter.hasNext() && !reject)
        {
            f=(File) iter.next();
            // An item that wasn't scaled is passed on unchanged, and the contains check stops a
            // file from being added twice.
            if(!scale_item(f) && !outputList.contains(f))
            outputList.add(f);
        }
        dia.setVisible(false);
        timer.stop();
        scaleCount=0;
        // Restored so the next pass builds its folder from the saved base directory, not from the
        // one just used.
        tmpdir=tmpdirSaved;
    }//scale_images

 	/**Called from within scale_images. Directories are handled recursively;
 	items that are not scaled are added to the output list. */
    protected boolean scale_item(File f)
	{
        if(reject)
            return false;
		if (f.isDirectory()) 
		{
            if(f.getName().equals(".")||f.getName().equals(".."))
                return false;
			// The directory is recreated under the temporary path, so scaled children keep their
			// relative location.
			File newFile = new File(makeTempFileName(f.getName()));
            newFile.mkdirs();
            File[] directoryList = f.listFiles();
            // An unreadable directory lists nothing.
            if (directoryList == null)
                return true;
			for (int i = 0; i < directoryList.length; i++) {
                    File f2 = directoryList[i];
                    if(!scale_item(f2) && !outputList.contains(f2))
                        outputList.add(f2);
			}
			// A directory always counts as handled, so it is never itself added to the output.
			return true;	
		}
        String absPath = f.getAbsolutePath();
        String mimeType = nameMap.getContentTypeFor(absPath);
        if(mimeType==null)
            return false;
		boolean isJpeg=false;
        String newPath = makeTempFileName(absPath);
        String ext=getFileExtension(f.getName());
        // A GIF source is written under a .jpg name. writeImage maps a "gif" extension to a jpg
        // writer the same way.
        if(ext!=null && ext.equals("gif"))
            newPath=newPath.substring(0,newPath.length()-ext.length())+"jpg";
        if(mimeType.equals("image/jpeg"))
            isJpeg=true;
        BufferedImage bi=null;
        try 
		{
            bi=readImage(f);
            if(bi==null)
                return false;
            Dimension oldSize = new Dimension(bi.getWidth(),bi.getHeight());
			// Scaling happens only when a side exceeds its limit. A limit of -1 is smaller than
			// any size, so a single set limit decides alone, and both being -1 skips scaling.
			if ((oldSize.height > dim_max.height
			|| oldSize.width > dim_max.width)
			&&
			!(dim_max.height==-1 && dim_max.width==-1))
			{
                // A null result means the scale would enlarge, or the ratio is zero. The item is
                // then passed on unscaled.
                Dimension newSize = make_newSize(oldSize);
                if (newSize == null)
                    return false;
                File fout = createTempFile(newPath);                
                BufferedImage bi2 = new BufferedImage(newSize.width, 
                    newSize.height,bi.getType());
                // aft was set by make_newSize just above, so the scale matches newSize.
                AffineTransformOp op = new AffineTransformOp(aft,
                                        AffineTransformOp.TYPE_BILINEAR);
                op.filter(bi, bi2);
                if (addWaterMark)
                    waterMark(bi2);
                if(grayscale)
                    grayScale(bi2);
                if(useJPegEncoder && isJpeg)
                {
                    // This writes to newPath, not to fout, bypassing ImageIO so that jpeg_quality
                    // can be applied.
                    BufferedOutputStream jpgStream = new BufferedOutputStream(new FileOutputStream(new File(newPath)));
                    try {
                        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(jpgStream);
                        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi2);
                        param.setQuality(jpegQuality,false);
                        encoder.setJPEGEncodeParam(param);
                        encoder.encode(bi2);
                    } finally {
                        jpgStream.close();
                    }
                }
                else if(!writeImage(fout, bi2))
                {
                    reject = true;
                    return false;
                }
                scaleCount++;
            }//if
            else //no resizing needed
            {
                File fout = createTempFile(newPath);
				if(addWaterMark)
				{
                    waterMark(bi);
                    return writeImage(fout, bi);
				}
                else if(grayscale)
				{
                    grayScale(bi);
                    return writeImage(fout, bi);
				}
                else if(imgOutputType==null)
                    return false;
                else
                    return writeImage(fout, bi);
            }                
            return true;
        } catch (IOException ex) 
		{
            System.err.println("IOException in DNDPlus");
            // Any I/O failure sets reject, which ends the current pass and all later items.
            reject = true;
            return false;
        } catch (Exception ex) 
		{
			ex.printStackTrace();
            System.err.println(f.getName());
            return false;
        }
    }//scale_item
    
    /**returns the decimated scale to prevent enlarging*/
    public Dimension make_newSize(Dimension oldSize)
    {  
        float ratio, scaleFactor=1;
        
        // For a 1600 by 1200 image the ratio is 1.33. With a limit of 800 by 800 the width needs
        // the smaller factor, 0.5, giving a result of 800 by 600.
        ratio = (float) oldSize.width/oldSize.height;
        if (ratio == 0) 
		{
            reject=true;
            return null;
        }
        else
        {
            // When only one limit is set, that side alone sets the factor.
            if(dim_max.width==-1)
                scaleFactor = (float)dim_max.height/oldSize.height;
            else if(dim_max.height==-1)
                scaleFactor = (float)dim_max.width/oldSize.width;
            else if (oldSize.width > dim_max.width) {
                if (oldSize.height > dim_max.height) {
                    // Both sides are over: the smaller factor brings both within their limits.
                    if ((float)dim_max.width/oldSize.width < (float)dim_max.height/oldSize.height) {
                        scaleFactor = (float)dim_max.width/oldSize.width;
                    }
                    else{
                        scaleFactor = (float)dim_max.height/oldSize.height;
                    }
                }
                else 
                    scaleFactor = (float)dim_max.width/oldSize.width;
            } else 
                scaleFactor = (float)dim_max.height/oldSize.height;
            // A factor above 1 would enlarge the image, so null is returned instead.
            if(scaleFactor > 1)
                return null;
            aft = AffineTransform.getScaleInstance(
                scaleFactor, scaleFactor);
            Dimension newSize = new Dimension(
                (int) (oldSize.width*scaleFactor), 
                (int) (oldSize.height*scaleFactor));
            // Truncation can give 0 for extreme ratios; a size is kept at 1 or more because a
            // BufferedImage can't have a zero side.
            if (newSize.width ==0)
                newSize.width = 1;
            if(newSize.height == 0)
                newSize.height =1;
            return newSize;
        }//else
    }//make_newSize
    /**Draw the indicated wateramrk on the image. Either a String in
    a 45% transparent white, tiled over the image, or an image cropped, if
    necessary, at the bottom center. The font size is set to the image width
    divided by the length of the String, but no larger than 36 and no
    smaller than 20.*/
    private void waterMark(BufferedImage bim)
    {
        int x,y;
        int width,height,vdist,hdist;
        width=bim.getWidth();
        height=bim.getHeight();
        Graphics2D g2d=(Graphics2D)bim.getGraphics();
        if(waterMark instanceof String)
        {
            // The font size is the width divided by the text length, clamped to 20..36. For
            // example, a 600 pixel width with 10 characters gives 60, clamped to 36. An empty
            // string would divide by zero.
            int fsize=Math.min(width/((String)waterMark).length(),36);
            fsize=Math.max(fsize,20);
            Font f=new Font("roman",Font.BOLD,fsize);
            // An alpha of 140 out of 255 leaves the white about 45% transparent.
            g2d.setColor(new Color(255,255,255,(int)(255*.55)));
            g2d.setFont(f);
            FontMetrics fontMetrics = g2d.getFontMetrics();
            int fontHeight = fontMetrics.getHeight()+5;
            int fontWidth = fontMetrics.stringWidth((String)waterMark)+5;
            // Rows and columns are kept at least 75 pixels apart, so short text isn't packed
            // densely.
            vdist=Math.max(75,fontHeight*5);
            hdist=Math.max(75,fontWidth*2);
            // The text is only one point smaller, so it can still be wider than the image.
            if(fontWidth>width)
                g2d.setFont(new Font("roman",Font.BOLD, --fsize));
            int row=0;
            for(x=y=fsize,y+=10;y<height;y+=vdist)
            {
                x=fsize;
                //every other row is shifted by half the text width
                if(row%2==1)
                    x-=fontWidth/2;
                row++;
                for(;x<width;x+=hdist)
                    g2d.drawString((String)waterMark,x,y);
            }
        }
        else
        {
            Image wImage=(Image)waterMark;
            // The image watermark is anchored at the bottom centre, clamped to 0 so a larger mark
            // is cropped on the right and bottom.
            y=Math.max(bim.getHeight()-wImage.getHeight(guiComponent),0);
            x=Math.max((bim.getWidth()-wImage.getWidth(guiComponent))/2,0);
            g2d.drawImage(wImage,x, y, null);             
        }
    }//waterMark
    /**for grayscaling the image*/
    protected void grayScale(BufferedImage bim)
    {
        BufferedImageOp op=new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY),null);
        // The conversion is done in place on the image's existing type, so the bands stay as they
        // are and the pixels become gray.
        op.filter(bim, bim);
    }//grayScale
    /**sets up properties specific to ths filter*/
    public void setProps(Properties props)
    {
        super.setProps(props);
        String s=props.getProperty("jpeg_quality");
        if(s!=null)
        {
            try
            {
                jpegQuality=Float.parseFloat(s);
                // Out-of-range values fall back to 0.75, but still turn the encoder on. Only a
                // non-number turns it off.
                if(jpegQuality>1f || jpegQuality<0f)
                    jpegQuality=.75f;
                useJPegEncoder=true;
            }
            catch(NumberFormatException nfe)
            {
                useJPegEncoder=false;
            }
        }
        s=props.getProperty("grayscale");
        if(s!=null)
        {
            grayscale=s.equals("yes") || s.equals("1");
        }
        if(props.getProperty("upload_unscaled")!=null
        && props.getProperty("upload_unscaled").equals("yes"))
        {
            // Uploading originals forces per-size folders, so scaled copies don't share a path
            // with the originals.
            multipleImages=true;
            uploadUnscaled=true;
        }
        imgOutputType=props.getProperty("img_output_type");
        s=props.getProperty("watermark");
        if(s!=null && !s.equals(""))
        {
            addWaterMark=true;
            if(CommonUtil.isWebUrl(s))
            {
                try
                {
                    waterMark=guiComponent.getToolkit().getImage(new URL(s));
                    MediaTracker tracker=new MediaTracker(guiComponent);
                    tracker.addImage((Image) waterMark, 0);
                    // Blocks until the watermark image has loaded, so its size is known when
                    // drawing.
                    tracker.waitForID(0);
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                    // Without a watermark the images are still scaled, only unmarked.
                    waterMark=null;
                    addWaterMark=false;
                }
            }
            else
                waterMark=s;
        }
    }//setProps
	/**return null if not supported*/
	protected BufferedImage readImage(File f) throws Exception 
	{
		try 
		{
			BufferedImage bim=null;
			String mimeType = nameMap.getContentTypeFor(f.getName());
            // The reader is looked up by the MIME type of the file name, not by its contents. The
            // first reader found is used.
            Iterator readers=ImageIO.getImageReadersByMIMEType(mimeType);
            if(!readers.hasNext())
                return null;
			ImageReader imageReader=(ImageReader)readers.next();
            ImageInputStream iis=ImageIO.createImageInputStream(f);
            try {
                // Seek-forward-only input; only image 0 is read.
                imageReader.setInput(iis, true);
                bim=imageReader.read(0);
            } finally {
                imageReader.dispose();
                iis.close();
            }
			return bim;			
		}
		catch(NullPointerException npe)
		{
			npe.printStackTrace();
			return null;
		}
	}
	/**return false if not supported*/
	protected boolean writeImage(File fout, BufferedImage bim) throws Exception 
	{
		try 
		{
			String ext=getFileExtension(fout.getName());
			Iterator writers=null;
			// img_output_type, when set, overrides the extension for every written file, while the
			// file name keeps the original extension.
			if(imgOutputType!=null)//supplied by user via props
				writers=ImageIO.getImageWritersByFormatName(imgOutputType);
			else
				writers=ImageIO.getImageWritersByFormatName(
					(ext.equals("gif"))?"jpg":ext);
				
			// With no writer for the format, next() throws NoSuchElementException, which reaches
			// scale_item's generic catch and is not reported as false.
			ImageWriter writer=(ImageWriter)writers.next();
			ImageOutputStream ios=ImageIO.createImageOutputStream(fout);
			try {
				writer.setOutput(ios);
				writer.write(bim);
			} finally {
				writer.dispose();
				ios.close();
			}
			return true;			
		}
		catch(NullPointerException npe)
		{
			npe.printStackTrace();
			return false;
		}
	}
    
}//ScaleUtil
